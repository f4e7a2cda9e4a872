package com.talvitec.model.core2;

import java.util.HashMap;

/**
 * Base of the model elements: named properties, each with the XPath of its place in the model file.
 */
public class Element
{
	/**
	 * One property per name; setting a name again replaces it.
	 */
	private final HashMap<String, Property> properties = new HashMap<>();

	/* XPath of this element, e.g. /nta/template[1]/location[2] */
	final String xpath;

	Element(String xpath)
	{
		this.xpath = xpath;
	}

	/** Null when absent. */
	public Property getProperty(String name)
	{
		return properties.get(name);
	}

	/** Null when absent. */
	public Object getPropertyValue(String name)
	{
		Property p = properties.get(name);
		return p == null ? null : p.getValue();
	}

	public void setProperty(String name, Object value)
	{
		// Declarations, system and name are elements of their own; the rest are labels.
		String path = name.equals("declaration") || name.equals("system") || name.equals("name")
			? xpath + "/" + name : xpath + "/label[@kind='" + name + "']";
		properties.put(name, new Property(value, path));
	}
}
