/*
 * Stand-in for the ATK chart listener type (ATK widgets are not served): the project only passes
 * null to JLChart.setJLChartListener.
 */
package fr.esrf.tangoatk.widget.util.chart;

public interface IJLChartListener {
}
