package com.talvitec.model.system;

/**
 * Maps the names used inside a template to the system's names: locals become "Proc.name".
 */
public class Translator {

	private final Process process;

	public Translator(Process process) {
		this.process = process;
	}

	public String translate(String name) {
		final String local = process.getName() + "." + name;
		final TalvitecSystem s = process.getSystem();
		return s.getVariables().contains(local) || s.getClockNames().contains(local) ? local : name;
	}
}
