package com.talvitec.model.core2;

/**
 * A named value of a model element.
 */
public class Property
{
	private final String name, xpath;
	private final Object value;

	Property(String name, Object value, String xpath)
	{
		this.name = name;
		this.value = value;
		this.xpath = xpath;
	}

	public String getName()
	{
		return name;
	}

	public Object getValue()
	{
		return value;
	}

	/** Where the value is in the model file, e.g. /nta/template[1]/transition[2]/label[@kind='guard']. */
	public String getXPath()
	{
		return xpath;
	}
}
