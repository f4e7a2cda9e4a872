package com.talvitec.model.lscsystem;

import com.talvitec.model.core2.Template;
import com.talvitec.model.system.Process;

/**
 * A process of a scenario (LSC) template.
 */
public class LscProcess extends Process {

	/**
	 * Adds nothing to Process; only the type marks a process of a scenario template.
	 */
	public LscProcess(String name, int index, Template template) {
		super(name, index, template);
	}
}
