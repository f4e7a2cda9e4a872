/*
 * Holds a compiled model: its document, its processes, and the names of its variables, clocks and
 * channels. Each getter returns the live list, so code that builds the system fills these lists
 * through the getters, and count and name lookups read the same lists.
 */
package com.talvitec.model.system;

import com.talvitec.model.core2.Document;

import java.util.ArrayList;

/**
 * A compiled model; locals are named "Proc.x", clock 0 is "t(0)".
 */
public class TalvitecSystem {

	protected final Document document;
	protected final ArrayList<Process> processes = new ArrayList<>();
	protected final ArrayList<String> variables = new ArrayList<>();
	protected final ArrayList<String> clocks = new ArrayList<>();
	protected final ArrayList<String> channels = new ArrayList<>();
	/**
	 * No code in this class assigns ganttChart, so it stays null until some other code sets it.
	 */
	protected GanttChart ganttChart;

	public TalvitecSystem(Document document) {
		this.document = document;
		// t(0) is added first, so the model's own clocks start at index 1. EngineTest expects
		// [t(0), c] for one declared clock c and reads c's value at index 1 of the concrete clock
		// values.
		clocks.add("t(0)");
	}

	public Document getDocument() {
		return document;
	}

	public ArrayList<Process> getProcesses() {
		return processes;
	}

	public Process getProcess(int i) {
		return processes.get(i);
	}

	public int getNoOfProcesses() {
		return processes.size();
	}

	public ArrayList<String> getVariables() {
		return variables;
	}

	public int getNoOfVariables() {
		return variables.size();
	}

	public String getVariableName(int i) {
		return variables.get(i);
	}

	public ArrayList<String> getClockNames() {
		return clocks;
	}

	public int getNoOfClocks() {
		return clocks.size();
	}

	public String getClockName(int i) {
		return clocks.get(i);
	}

	/** The chart of the concrete run, null before a concrete simulation starts. */
	public GanttChart getGanttChart() {
		return ganttChart;
	}
}
