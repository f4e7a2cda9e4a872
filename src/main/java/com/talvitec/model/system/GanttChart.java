/*
 * Holds a timeline per named row as a list of bars, where a bar with a null end is still running.
 * The constructor copies the row names and creates one empty bar list per row, so a row index
 * means the same row in both lists. Bars are added through the live list that getBars returns.
 * truncate cuts the chart back to a time, and clone gives a copy whose bars can change without
 * affecting this chart.
 */
package com.talvitec.model.system;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * One row per process, a bar per stay in a location.
 */
public class GanttChart implements Cloneable {

	public static class Bar {
		public String name;
		public BigDecimal start, end;

		public Bar(String name, BigDecimal start, BigDecimal end) {
			this.name = name;
			this.start = start;
			this.end = end;
		}
	}

	private final ArrayList<String> rows;
	private ArrayList<ArrayList<Bar>> bars = new ArrayList<>();
	private BigDecimal endTime = BigDecimal.ZERO;

	public GanttChart(List<String> rowNames) {
		rows = new ArrayList<>(rowNames);
		for (int i = 0; i < rows.size(); i++) {
			bars.add(new ArrayList<>());
		}
	}

	public int getNoOfRows() {
		return rows.size();
	}

	public String getRowName(int row) {
		return rows.get(row);
	}

	public List<Bar> getBars(int row) {
		return bars.get(row);
	}

	public BigDecimal getEndTime() {
		return endTime;
	}

	public void setEndTime(BigDecimal time) {
		endTime = time;
	}

	/** Drops what lies after the time: later bars go, bars still running at it become open. */
	public void truncate(BigDecimal time) {
		for (ArrayList<Bar> row : bars) {
			// Only bars starting strictly after the time are removed. Truncating at 4 drops a bar
			// starting at 5, turns [2, 6] into [2, open] and keeps [1, 3] unchanged.
			row.removeIf(b -> b.start.compareTo(time) > 0);
			for (Bar b : row) {
				if (b.end != null && b.end.compareTo(time) > 0) {
					b.end = null;
				}
			}
		}
		endTime = time;
	}

	@Override
	public GanttChart clone() throws CloneNotSupportedException {
		final GanttChart c = (GanttChart) super.clone();
		// super.clone would share the bar lists and Bar objects, and truncate changes Bar.end in
		// place, so each bar is copied; the rows list stays shared because nothing here changes it
		// after construction.
		c.bars = new ArrayList<>();
		for (ArrayList<Bar> row : bars) {
			final ArrayList<Bar> r = new ArrayList<>();
			for (Bar b : row) {
				r.add(new Bar(b.name, b.start, b.end));
			}
			c.bars.add(r);
		}
		return c;
	}
}
