/*
 * A value source read through getValue with a ReadMode, plus ReadableChart, a time chart that
 * plots one Readable. The chart's constructor starts a daemon java.util.Timer that reads the value
 * in the chosen mode every timebase milliseconds and adds it to the chart; a failed read adds
 * terminators instead. dispose cancels the timer only if the chart is not yet disposed.
 */
package org.renveno.ctrl;

import java.util.Timer;
import java.util.TimerTask;

import org.renveno.BaseException;
import org.renveno.Disposable;
import org.renveno.gui.TimeChart;

public interface Readable {

    double getValue(ReadMode mode) throws BaseException;

    @SuppressWarnings("serial")
    class ReadableChart extends TimeChart implements Disposable {

        private Timer timer;
        Readable scan_readable;
        private ReadMode read_mode = ReadMode.CACHED;

        public ReadableChart(Readable scan_readable, int timebase, ReadMode mode) {
            super(new TimeChartGraph[]{
                        new TimeChartGraph(scan_readable.toString())
                    },
                    scan_readable.toString(), 15 * 10000);
            this.scan_readable = scan_readable;
            read_mode = mode;
            setLabelVisible(false);
            timer = new Timer("Timer-" + String.valueOf(scan_readable) + " chart", true);
            // The first read comes one timebase after construction; schedule is fixed-delay, so a
            // slow read pushes back later samples.
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    try {
                        add(ReadableChart.this.scan_readable.getValue(read_mode));
                    } catch (Exception ex) {
                        addTerminators();
                    }
                }
            }, timebase, timebase);
        }

        @Override
        public synchronized void dispose() {
            if (!isDisposed()) {
                timer.cancel();
                super.dispose();
            }
        }
    }
}
