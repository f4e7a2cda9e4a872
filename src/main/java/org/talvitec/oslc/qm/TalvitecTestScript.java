/*
 * Describes a QM TestScript resource whose only property of its own is a source link under the
 * Dublin Core source URI. The upload test expects this link to point at the uploaded code file,
 * such as files/testcase0, and the script's title to be the test case name.
 */
package org.talvitec.oslc.qm;

import org.eclipse.lyo.oslc4j.core.annotation.OslcName;
import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespace;
import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;
import org.eclipse.lyo.oslc4j.core.model.Link;

/** A test script whose source is the uploaded test code file. */
@OslcNamespace(QmResource.QM)
@OslcName("TestScript")
@OslcResourceShape(title = "Test Script", describes = QmResource.QM + "TestScript")
public class TalvitecTestScript extends QmResource {
	private Link source;

	@OslcPropertyDefinition("http://purl.org/dc/terms/source")
	public Link getSource() {
		return source;
	}

	public void setSource(Link source) {
		this.source = source;
	}
}
