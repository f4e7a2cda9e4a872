/*
 * Describes a QM TestCase resource with a context link and the links to the test scripts it uses.
 * The script links start as an empty array, so addUsesTestScript can append straight away. Each
 * add replaces the field with a new array one element longer. The @OslcName on the getter makes
 * the property name the singular usesTestScript, which is how the upload test's listing shows it.
 */
package org.talvitec.oslc.qm;

import org.eclipse.lyo.oslc4j.core.annotation.OslcName;
import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespace;
import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;
import org.eclipse.lyo.oslc4j.core.model.Link;

/** A test case: its suite as context and the test scripts it uses. */
@OslcNamespace(QmResource.QM)
@OslcName("TestCase")
@OslcResourceShape(title = "Test Case", describes = QmResource.QM + "TestCase")
public class TalvitecTestCase extends QmResource {
	private Link context;
	private Link[] usesTestScripts = new Link[0];

	@OslcPropertyDefinition("http://talvitec.org/ns/qm#context")
	public Link getContext() {
		return context;
	}

	public void setContext(Link context) {
		this.context = context;
	}

	@OslcName("usesTestScript")
	@OslcPropertyDefinition(QM + "usesTestScript")
	public Link[] getUsesTestScripts() {
		return usesTestScripts;
	}

	public void setUsesTestScripts(Link[] usesTestScripts) {
		this.usesTestScripts = usesTestScripts;
	}

	public void addUsesTestScript(Link link) {
		usesTestScripts = append(usesTestScripts, link);
	}
}
