package com.talvitec.model.core2;

/**
 * A named value of a model element.
 */
public class Property
{
	private final String xpath;
	/**
	 * Fixed once made: a new value means a new Property from setProperty.
	 */
	private final Object value;

	Property(Object value, String xpath)
	{
		this.value = value;
		this.xpath = xpath;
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
