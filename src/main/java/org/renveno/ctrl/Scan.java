/*
 * Moves a Scannable through a range and, at each position, reads every Readable, producing rows
 * laid out as [time millis, scannable position, readable values...]. As an Activity, run() passes
 * the stored parameters to doScan, hands each row asynchronously to the registered ScanListeners
 * (for example a ScanChart), and wraps the matrix in ScanResults together with wall-clock start
 * and end times. The static doScan overloads fill in defaults: the scannable's min and max as the
 * range, a step size derived from a step count, and non-continuous mode. They then dispatch either
 * to a discrete scan (set, wait, read) or to a continuous scan (an asynchronous move to the end,
 * sampled on a time base derived from the speed).
 */
package org.renveno.ctrl;

import java.util.ArrayList;

import org.renveno.ThreadTools;
import org.renveno.data.DataTools;
import org.renveno.gui.TimeChart;
import org.renveno.task.Activity;
import org.renveno.task.Invoker;

public class Scan extends Activity {

    /**
     * Row layout shared by the scans, ScanResults and ScanChart: a row holds readables.length + 2
     * values, with the time stored as a double.
     */
    public static int INDEX_TIME = 0;//Columns 0 to 1 : First column is the time
            public static int INDEX_SCANNABLE = 1; // And second column is the scannable value
            public static int INDEX_FIRST_READABLE = 2; //Then follow columns for readables

    public static class ScannableMoveTimeoutException extends org.renveno.BaseException {

    public ScannableMoveTimeoutException() {
        super(org.renveno.MessageManager.getMoveTimeoutExceptionMsg());
    }
}

    /**
     * Non-static, so getScannable, getReadables and the readable lookups use the enclosing Scan's
     * fields, while the data and the millisecond bounds are fixed at construction.
     */
    public class ScanResults {

        private final double[][] mData;
        private final long mStart;
        private final long mEnd;

        ScanResults(double[][] data, long start, long end) {
            mData = data;
            mStart = start;
            mEnd = end;
        }

        public double[] getTimeValues() {
            return DataTools.getColumn(mData, INDEX_TIME);
        }

        public double[] getScannableValues() {
            return DataTools.getColumn(mData, INDEX_SCANNABLE);
        }

        /**
         * The index is zero-based into the readables, so index 0 maps to column 2; returns null
         * only when the enclosing scan has no readables array.
         */
        public double[] getReadableValues(int index) {
            if (mReadables == null) {
                return null;
            }
            return DataTools.getColumn(mData, INDEX_FIRST_READABLE + index);
        }

        /**
         * Matches by reference identity rather than equals; returns null when the readable is not
         * one of this scan's readables.
         */
        public double[] getReadableValues(org.renveno.ctrl.Readable readable) {
            if (mReadables == null) {
                return null;
            }
            for (int index = 0; index < mReadables.length; index++) {
                if (mReadables[index] == readable) {
                    return getReadableValues(index);
                }
            }
            return null;
        }

        public double[][] getData() {
            return mData;
        }

        public Scannable getScannable() {
            return mScannable;
        }

        public org.renveno.ctrl.Readable[] getReadables() {
            return mReadables;
        }

        public long getStart() {
            return mStart;
        }

        public long getEnd() {
            return mEnd;
        }

        public int getRows() {
            if (mData == null) {
                return 0;
            }
            return mData.length;
        }

        /**
         * Returns null for any index at or past the last row, which is what lets getRowTime and
         * getRowValues report a missing row as null.
         */
        public double[] getRow(int index) {
            if (index >= getRows()) {
                return null;
            }
            return mData[index];
        }

        /**
         * The time was stored as a double from System.currentTimeMillis, so casting back gives the
         * millisecond timestamp.
         */
        public Long getRowTime(int index) {
            double[] row = getRow(index);
            if (row == null) {
                return null;
            }
            return (long) row[0];
        }

        /**
         * Drops the time column, so the result starts with the scannable position followed by the
         * readables.
         */
        public double[] getRowValues(int index) {
            double[] row = getRow(index);
            if (row == null) {
                return null;
            }
            return DataTools.getSubArray(row, 1);
        }

        public String getFormattedRow(int index) {
            return getFormattedRow(index, 4);
        }

        /**
         * Rounds each value to the given number of decimals, then prints the index left-aligned in
         * 5 characters, the time left-aligned in 13 using MessageManager's millisecond format, and
         * each value right-aligned in 12 characters.
         */
        public String getFormattedRow(int index, int decimals) {
            double[] row_values = getRowValues(index);
            if (row_values == null) {
                return null;
            }
            for (int i = 0; i < row_values.length; i++) {
                row_values[i] = org.renveno.data.DataTools.roundDouble(row_values[i], decimals);
            }
            String ret = String.format("%-5s %-13s ", String.valueOf(index), org.renveno.data.DataTools.getTimeStr(org.renveno.MessageManager.getTimeWithMilissecondsFormat(), getRowTime(index).longValue()));
            for (double d : row_values) {
                ret += String.format("%12s", String.valueOf(d));
            }
            return ret;
        }

        @Override
        public String toString() {
            return mScannable.toString() + " Scan Results";
        }
    }

    /**
     * Thrown by doContinuousScan when reading one sample takes longer than the step time allows.
     */
    public static class ScannableTimeBaseException extends org.renveno.BaseException {

    public ScannableTimeBaseException() {
        super(org.renveno.MessageManager.getTimeBaseExceptionMsg());
    }
}

    /**
     * Keeps the requested range and the scannable's limits as public fields, alongside a message
     * built from the same four numbers.
     */
    public static class ScannableOutOfRangeException extends org.renveno.BaseException {
    
    public final double scan_start;
    public final double scan_end;
    public final double scannable_min;
    public final double scannable_max;
    
    public ScannableOutOfRangeException(double start, double end, double min, double max) {
        super(org.renveno.MessageManager.getInvalidValueExceptionMsg()
                + ": " + String.valueOf(start) + " " + org.renveno.MessageManager.getRangeSepStr() + " " + String.valueOf(end) + " ("
                + org.renveno.MessageManager.getRangeStr() + ": " + String.valueOf(min) + " " + org.renveno.MessageManager.getRangeSepStr() + " " + String.valueOf(max) + " )");
        scan_start = start;
        scan_end = end;
        scannable_min = min;
        scannable_max = max;
    }
}
    /**
     * Parameters read by run(); the setters change them without any checks, so validation happens
     * only when the scan runs.
     */
    private boolean mContinuous = false;
    private double mStart;
    private double mEnd;
    private double mStep;
    private int mLatency;

    public boolean isContinuous() {
        return mContinuous;
    }

    public double getStart() {
        return mStart;
    }

    public double getEnd() {
        return mEnd;
    }

    public double getStep() {
        return mStep;
    }

    public int getLatency() {
        return mLatency;
    }

    /**
     * Computed from the current start, end and step, so it changes whenever any of them is set.
     */
    public int getNumberOfSteps() throws org.renveno.BaseException {
        return getNumberOfSteps(mStart, mEnd, mStep);
    }

    public Scannable getScannable() {
        return mScannable;
    }

    public org.renveno.ctrl.Readable[] getReadables() {
        return mReadables;
    }

    public void setContinuous(boolean value) {
        mContinuous = value;
    }

    public void setStart(double value) {
        mStart = value;
    }

    public void setEnd(double value) {
        mEnd = value;
    }

    public void setStep(double value) {
        mStep = value;
    }

    public void setLatency(int value) {
        mLatency = value;
    }

    /**
     * Converts the count into a step size using the current start and end, so set those first; for
     * example, start 0, end 10 and value 4 give a step of 2.5. Changing start or end afterwards
     * keeps the step, not the count.
     */
    public void setNumberOfSteps(int value) throws org.renveno.BaseException {
        mStep = getStepSize(mStart, mEnd, value);
    }

    /**
     * The constructors without a continuous flag build a discrete scan, and the ones without start
     * and end use the scannable's min and max values.
     */
    public Scan(Scannable scannable, int number_of_steps, int latency, org.renveno.ctrl.Readable[] readables) throws org.renveno.BaseException {
        this(scannable, false, number_of_steps, latency, readables);
    }

    public Scan(Scannable scannable, double start, double end, int number_of_steps, int latency, org.renveno.ctrl.Readable[] readables) throws org.renveno.BaseException {
        this(scannable, false, start, end, number_of_steps, latency, readables);
    }

    public Scan(Scannable scannable, double start, double end, double step, int latency, org.renveno.ctrl.Readable[] readables) throws org.renveno.BaseException {
        this(scannable, false, start, end, step, latency, readables);
    }

    public Scan(Scannable scannable, double step, int latency, org.renveno.ctrl.Readable[] readables) throws org.renveno.BaseException {
        this(scannable, false, step, latency, readables);
    }

    public Scan(Scannable scannable, boolean continuous, int number_of_steps, int latency, org.renveno.ctrl.Readable[] readables) throws org.renveno.BaseException {
        this(scannable, continuous, scannable.getMinValue(), scannable.getMaxValue(), number_of_steps, latency, readables);
    }

    /**
     * The step count is turned into a step size here, so a count of 0 or less fails with
     * InvalidParametersException at construction.
     */
    public Scan(Scannable scannable, boolean continuous, double start, double end, int number_of_steps, int latency, org.renveno.ctrl.Readable[] readables) throws org.renveno.BaseException {
        this(scannable, continuous, start, end, getStepSize(start, end, number_of_steps), latency, readables);
    }

    public Scan(Scannable scannable, boolean continuous, double step, int latency, org.renveno.ctrl.Readable[] readables) throws org.renveno.BaseException {
        this(scannable, continuous, scannable.getMinValue(), scannable.getMaxValue(), step, latency, readables);
    }

    /**
     * Only the continuous flag is checked here, and it requires an AsyncScannable; the range and
     * step are checked only when the scan runs.
     */
    public Scan(Scannable scannable, boolean continuous, double start, double end, double step, int latency, org.renveno.ctrl.Readable[] readables) throws org.renveno.BaseException {
        if (continuous && !(scannable instanceof org.renveno.ctrl.Scan.AsyncScannable)) {
            throw new org.renveno.InvalidParametersException("Continuous");
        }
        mContinuous = continuous;
        mScannable = scannable;
        mStart = start;
        mEnd = end;
        mStep = step;
        mLatency = latency;
        mReadables = readables;
    }

    /**
     * Guarded by its own monitor so listeners can be added or removed while a scan is delivering
     * rows; duplicates are ignored.
     */
    private final ArrayList<ScanListener> mListeners = new ArrayList<>();

    /**
     * After disposal this returns false, and add and remove do nothing, whereas removeAllListeners
     * still clears the list.
     */
    public boolean isListener(ScanListener listener) {
        if (isDisposed()) {
            return false;
        }
        synchronized (mListeners) {
            return mListeners.contains(listener);
        }
    }

    public void addListener(ScanListener listener) {
        if (isDisposed()) {
            return;
        }
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public void removeListener(ScanListener listener) {
        if (isDisposed()) {
            return;
        }
        synchronized (mListeners) {
            if (mListeners.contains(listener)) {
                mListeners.remove(listener);
            }
        }
    }

    public void removeAllListeners() {
        synchronized (mListeners) {
            mListeners.clear();
        }
    }

    /**
     * Returns a snapshot, so run() can iterate over it while other threads change the list.
     */
    public ScanListener[] getListeners() {
        synchronized (mListeners) {
            return mListeners.toArray(new ScanListener[0]);
        }
    }
    
    private final org.renveno.ctrl.Readable[] mReadables;
    
    private final Scannable mScannable;
    
    /**
     * The start and end times bracket the whole doScan call. Each row is passed to every listener
     * through Invoker in async mode, and any Throwable from a listener is swallowed so that it
     * cannot abort the scan. Listeners receive the same row array that is stored in the results.
     */
    @Override
    public Object run() throws org.renveno.BaseException {
        long start = System.currentTimeMillis();
        final double[][] data = doScan(mScannable, mStart, mEnd, mStep, mLatency, mReadables, mContinuous, new ScanListener() {

            @Override
            public void onData(final double[] values) {
                // Forward each data row asynchronously to every registered listener
                for (final org.renveno.ctrl.Scan.ScanListener listener : getListeners()) {
                    Invoker.Invoke(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                listener.onData(values);
                            } catch (Throwable ex) {
                            }
                        }
                    }, Invoker.Mode.async);
                }
            }
        });
        long end = System.currentTimeMillis();
        return new ScanResults(data, start, end);
    }

    /**
     * Series 0 is the scannable, drawn in black with width 1; the readables cycle through the
     * eight colours, so the ninth readable (i = 8) gets red again. This order matches the columns
     * after the time in a row.
     */
    private TimeChart.TimeChartGraph[] getCharts() {
         java.awt.Color[] colors = {java.awt.Color.RED, java.awt.Color.BLUE, java.awt.Color.GREEN, java.awt.Color.ORANGE, java.awt.Color.MAGENTA, java.awt.Color.CYAN, java.awt.Color.YELLOW, java.awt.Color.PINK};
        TimeChart.TimeChartGraph[] charts = new TimeChart.TimeChartGraph[mReadables.length + 1];
        charts[0] = new TimeChart.TimeChartGraph(mScannable.toString(), java.awt.Color.BLACK, 1);
        for (int i = 0; i < mReadables.length; i++) {
            charts[i + 1] = new TimeChart.TimeChartGraph(mReadables[i].toString(), colors[i % colors.length], 2);
        }
        return charts;
    }

    /**
     * Splits each row into its timestamp and the remaining values, so the values line up with the
     * series order built by getCharts.
     */
    public class ScanChart extends TimeChart implements ScanListener {

        ScanChart() {
            super(Scan.this.getCharts(), "Scannable", "Readables");
            addTerminators();
        }

        public void onData(double[] values) {
            double time = values[0];
            double[] data = DataTools.getSubArray(values, 1);
            add((long) time, data);
        }
    }

    /**
     * Registers the chart before returning it, so it receives the rows of any run that starts
     * after this call.
     */
    public ScanChart newChart() {
        ScanChart chart = new ScanChart();
        addListener(chart);
        return chart;
    }

    public void showChartDialog(java.awt.Window parent) {
        ScanChart chart = newChart();
        chart.showDialog(parent, toString());
    }

    @Override
    public String toString() {
        return mScannable.toString() + " Scan";
    }

    /**
     * Rejects an infinite or NaN start or end, and a step that is zero or negative.
     */
    private static void assertParametersOK(double start, double end, double step_size) throws org.renveno.InvalidParametersException {
        if (Double.isInfinite(start) || Double.isNaN(start) || Double.isInfinite(end) || Double.isNaN(end)) {
            throw new org.renveno.InvalidParametersException("Range");
        }
        if (step_size <= 0) {
            throw new org.renveno.InvalidParametersException("Step size");
        }
    }

    /**
     * Adds null checks and a range check to the basic checks. The range check tests the lower of
     * start and end against the minimum, so descending ranges are accepted as well.
     */
    private static void assertParametersOK(Scannable scannable, double start, double end, double step_size, org.renveno.ctrl.Readable[] readable) throws org.renveno.InvalidParametersException, ScannableOutOfRangeException {
        assertParametersOK(start, end, step_size);
        if (scannable == null || readable == null) {
            throw new org.renveno.InvalidParametersException();
        }
        // The lower of start and end is checked against the minimum and the higher against the maximum.
        if (Math.min(start, end) < scannable.getMinValue() || Math.max(start, end) > scannable.getMaxValue()) {
            throw new ScannableOutOfRangeException(start, end, scannable.getMinValue(), scannable.getMaxValue());
        }
    }

    /**
     * The int count goes through assertParametersOK as the step size, so a count of 0 or less is
     * rejected as "Step size". For example, start 0, end 10 and 4 steps give |10 - 0| / 4 = 2.5.
     */
    private static double getStepSize(double start, double end, int number_of_steps) throws org.renveno.BaseException {
        assertParametersOK(start, end, number_of_steps);
        if (number_of_steps <= 1) {
            number_of_steps = 1;
        }
        double step_size = Math.abs((end - start) / number_of_steps);
        return step_size;
    }

    /**
     * Truncates toward zero and takes the absolute value, so 0 to 10 with step 3 gives 3, and 10
     * to 0 with step 3 also gives 3.
     */
    private static int getNumberOfSteps(double start, double end, double step_size) throws org.renveno.BaseException {
        assertParametersOK(start, end, step_size);
        return Math.abs((int) ((end - start) / step_size));
    }

    public interface ScanListener {

        void onData(double[] values);
    }

    /**
     * These overloads fill in defaults: the scannable's min and max as the range, a step derived
     * from the count, non-continuous mode and no listener.
     */
    public static double[][] doScan(Scannable scannable, int number_of_steps, int latency, org.renveno.ctrl.Readable[] readable) throws org.renveno.BaseException {
        return doScan(scannable, scannable.getMinValue(), scannable.getMaxValue(), getStepSize(scannable.getMinValue(), scannable.getMaxValue(), number_of_steps), latency, readable);
    }

    public static double[][] doScan(Scannable scannable, double start, double end, int number_of_steps, int latency, org.renveno.ctrl.Readable[] readable) throws org.renveno.BaseException {
        return doScan(scannable, start, end, getStepSize(start, end, number_of_steps), latency, readable);
    }

    public static double[][] doScan(Scannable scannable, double start, double end, double step_size, int latency, org.renveno.ctrl.Readable[] readable) throws org.renveno.BaseException {
        return doScan(scannable, start, end, step_size, latency, readable, false);
    }

    public static double[][] doScan(Scannable scannable, int number_of_steps, int latency, org.renveno.ctrl.Readable[] readable, boolean continuous) throws org.renveno.BaseException {
        return doScan(scannable, scannable.getMinValue(), scannable.getMaxValue(), getStepSize(scannable.getMinValue(), scannable.getMaxValue(), number_of_steps), latency, readable, continuous);
    }

    public static double[][] doScan(Scannable scannable, double start, double end, int number_of_steps, int latency, org.renveno.ctrl.Readable[] readable, boolean continuous) throws org.renveno.BaseException {
        return doScan(scannable, start, end, getStepSize(start, end, number_of_steps), latency, readable, continuous);
    }
    
    public static double[][] doScan(Scannable scannable, double start, double end, double step_size, int latency, org.renveno.ctrl.Readable[] readable, boolean continuous) throws org.renveno.BaseException {
        return doScan(scannable, start, end, step_size, latency, readable, continuous, null);
    }

    /**
     * A scannable that is not an AsyncScannable falls back to a discrete scan even when continuous
     * is requested, instead of failing as the constructor does.
     */
    public static double[][] doScan(Scannable scannable, double start, double end, double step_size, int latency, org.renveno.ctrl.Readable[] readable, boolean continuous,ScanListener listener) throws org.renveno.BaseException {
        if (!(scannable instanceof org.renveno.ctrl.Scan.AsyncScannable)) {
            continuous = false;
        }
        if (continuous) {
            return doContinuousScan((AsyncScannable) scannable, start, end, step_size, latency, readable,listener);
        }
        return doDiscreteScan(scannable, start, end, step_size, latency, readable,listener);
    }

    /**
     * Produces number_of_steps + 1 rows covering both ends, and the last position is forced to
     * end. For example, 0 to 10 with step 3 visits 0, 3, 6 and 10, and 10 to 0 visits 10, 7, 4 and
     * 0. The latency is waited after each move and before reading. The time is taken after the
     * readings, and the listener runs synchronously on the scanning thread.
     */
    public static double[][] doDiscreteScan(Scannable scannable, double start, double end, double step_size, int latency, org.renveno.ctrl.Readable[] readable,ScanListener listener) throws org.renveno.BaseException {
        assertParametersOK(scannable, start, end, step_size, readable);
        int number_of_steps = getNumberOfSteps(start, end, step_size);
        double[][] ret = new double[number_of_steps + 1][readable.length + 2];

        int direction = (start <= end) ? 1 : -1;
        for (int i = 0; i <= number_of_steps; i++) {
            double pos = start + step_size * i * direction;
            if (i == number_of_steps) {
                pos = end;
            }
            scannable.setValue(pos);
            if (latency > 0) {
                ThreadTools.sleep(latency);
            }
            ret[i][1] = pos;
            for (int j = 0; j < readable.length; j++) {
                ret[i][j + 2] = readable[j].getValue(ReadMode.DEVICE);
            }
            ret[i][0] = System.currentTimeMillis();
            if(listener!=null){
                listener.onData(ret[i]);
            }
        }
        return ret;
    }

    /**
     * Moves to start synchronously, then starts an asynchronous move to end and samples while it
     * travels. It records the position actually read from the device, not a computed one, and
     * produces number_of_steps rows.
     */
    public static double[][] doContinuousScan(org.renveno.ctrl.Scan.AsyncScannable scannable, double start, double end, double step_size, int latency, org.renveno.ctrl.Readable[] readable,ScanListener listener) throws org.renveno.BaseException {
        assertParametersOK(scannable, start, end, step_size, readable);
        double speed = scannable.getSpeed();
        if (Double.isInfinite(speed) || Double.isNaN(speed)) {
            throw new org.renveno.InvalidParametersException("Speed");
        }
        int number_of_steps = getNumberOfSteps(start, end, step_size);
        // step_time is multiplied by 1000 to give milliseconds, so speed is taken in units per
        // second. For example, 0 to 10 at speed 2 takes 5 s, and with step 1 that gives 10 samples
        // of 500 ms each.
        double total_time = Math.abs((end - start) / speed);
        double step_time = total_time / number_of_steps;
        double[][] ret = new double[number_of_steps][readable.length + 2];

        int direction = (start <= end) ? 1 : -1;
        scannable.setValue(start);
        scannable.setValueAsync(end);
        for (int i = 0; i < number_of_steps; i++) {
            long start_time = System.currentTimeMillis();
            if (latency > 0) {
                ThreadTools.sleep(latency);
            }
            double pos = scannable.getValue(ReadMode.DEVICE);
            ret[i][1] = pos;
            for (int j = 0; j < readable.length; j++) {
                ret[i][j + 2] = readable[j].getValue(ReadMode.DEVICE);
            }
            ret[i][0] = System.currentTimeMillis();
            if(listener!=null){
                listener.onData(ret[i]);
            }
            // Keep the sampling aligned to the time base derived from the scannable speed
            long timespan = System.currentTimeMillis() - start_time;
            // Sleeps only for the rest of each step period; if one sample took longer than the
            // period, the time base cannot be kept and the scan fails.
            long sleep_count_ms = (long) (step_time * 1000 - timespan);
            if (sleep_count_ms < 0) {
                throw new ScannableTimeBaseException();
            }
            if (sleep_count_ms > 0) {
                ThreadTools.sleep(sleep_count_ms);
            }
        }
        return ret;
    }

    /**
     * Extends Readable so that its real position can be read while the asynchronous move is
     * running.
     */
    public interface AsyncScannable extends Scannable, org.renveno.ctrl.Readable {

        void setValueAsync(double value) throws org.renveno.BaseException;

        double getSpeed();
    }

    public interface Scannable extends org.renveno.ctrl.Writable {

        double getMinValue();

        double getMaxValue();
    }

    /**
     * Moves one scannable inside its own Activity and returns true once setValue has returned.
     */
    public static class ScannableChangeActivity extends Activity {

        Scannable mScannable;
        Double mValue;

        public ScannableChangeActivity(Scannable scannable, double value) {
            mScannable = scannable;
            mValue = value;
        }

        public Object run() throws org.renveno.BaseException {
            mScannable.setValue(mValue);
            return true;
        }
    }

    /**
     * Starts every move before waiting for any of them, so the moves run concurrently. It then
     * waits for and checks each one in array order, and values must have at least as many entries
     * as scannables.
     */
    public static void simultanousChangeScannable(Scannable[] scannables, double[] values) throws org.renveno.BaseException {
        ScannableChangeActivity[] tasks = new ScannableChangeActivity[scannables.length];
        for (int i = 0; i < scannables.length; i++) {
            tasks[i] = new ScannableChangeActivity(scannables[i], values[i]);
            tasks[i].start(scannables[i].toString() + "change task", false);
        }
        for (int i = 0; i < scannables.length; i++) {
            tasks[i].wait(0);
            tasks[i].checkResult();
        }
    }
}
