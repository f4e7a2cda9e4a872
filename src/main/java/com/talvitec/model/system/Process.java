/*
 * One process of a compiled system, holding its name, index, template and its own Translator. The
 * edge list starts empty and is filled by callers through the live list that getEdges returns;
 * getEdge(i) reads that same list, so it only works once the edges have been added.
 */
package com.talvitec.model.system;

import com.talvitec.model.core2.Template;

import java.util.ArrayList;

/**
 * One process of a system: an instance of a template, with its edges in template order.
 */
public class Process {

	private final String name;
	private final int index;
	private final Template template;
	private final ArrayList<SystemEdge> edges = new ArrayList<>();
	private final Translator translator = new Translator();

	public Process(String name, int index, Template template) {
		this.name = name;
		this.index = index;
		this.template = template;
	}

	public String getName() {
		return name;
	}

	public int getIndex() {
		return index;
	}

	public ArrayList<SystemEdge> getEdges() {
		return edges;
	}

	public SystemEdge getEdge(int i) {
		return edges.get(i);
	}

	public Template getTemplate() {
		return template;
	}

	public Translator getTranslator() {
		return translator;
	}
}
