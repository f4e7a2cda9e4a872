package com.talvitec.model.lscsystem;

import com.talvitec.model.core2.Template;
import com.talvitec.model.system.Process;
import com.talvitec.model.system.TalvitecSystem;

/**
 * A process of a scenario (LSC) template.
 */
public class LscProcess extends Process {

	public LscProcess(TalvitecSystem system, String name, int index, Template template) {
		super(system, name, index, template);
	}
}
