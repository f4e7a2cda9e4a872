/*
 * Base class for the QM resources that Lyo OSLC4J serialises. It holds a title and a short title,
 * exposed under the Dublin Core title URI and the OSLC shortTitle URI. QM is the namespace that
 * subclasses put in front of their type and property names. append gives the subclasses' add
 * methods an array one element longer.
 */
package org.talvitec.oslc.qm;

import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.model.AbstractResource;
import org.eclipse.lyo.oslc4j.core.model.Link;

/**
 * Title and short title shared by the QM resources; Lyo reads the annotated getters of subclasses.
 */
public abstract class QmResource extends AbstractResource {
	public static final String QM = "http://open-services.net/ns/qm#";
	private String title;
	private String shortTitle;

	@OslcPropertyDefinition("http://purl.org/dc/terms/title")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@OslcPropertyDefinition("http://open-services.net/ns/core#shortTitle")
	public String getShortTitle() {
		return shortTitle;
	}

	public void setShortTitle(String shortTitle) {
		this.shortTitle = shortTitle;
	}

	static Link[] append(Link[] links, Link link) {
		// copyOf makes a new array and leaves the one passed in unchanged, so callers must store
		// the result; a null links array throws.
		Link[] result = java.util.Arrays.copyOf(links, links.length + 1);
		result[links.length] = link;
		return result;
	}
}
