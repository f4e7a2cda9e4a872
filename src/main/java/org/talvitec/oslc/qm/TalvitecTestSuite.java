/*
 * Describes a QM TestSuite resource that lists its test cases. usesTestCases starts as an empty
 * array, so addUsesTestCase works on a new suite. Each call builds a new array through
 * QmResource.append, so an array passed earlier to setUsesTestCases is not changed by later adds.
 */
package org.talvitec.oslc.qm;

import org.eclipse.lyo.oslc4j.core.annotation.OslcName;
import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespace;
import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;
import org.eclipse.lyo.oslc4j.core.model.Link;

/** A test suite, linking the test cases it uses. */
@OslcNamespace(QmResource.QM)
@OslcName("TestSuite")
@OslcResourceShape(title = "Test Suite", describes = QmResource.QM + "TestSuite")
public class TalvitecTestSuite extends QmResource {
	private Link[] usesTestCases = new Link[0];

	@OslcName("usesTestCase")
	@OslcPropertyDefinition(QM + "usesTestCase")
	public Link[] getUsesTestCases() {
		return usesTestCases;
	}

	public void setUsesTestCases(Link[] usesTestCases) {
		this.usesTestCases = usesTestCases;
	}

	public void addUsesTestCase(Link link) {
		usesTestCases = append(usesTestCases, link);
	}
}
