package com.talvitec.model.core2;

/**
 * A location of a template. Properties: "name", "invariant" ("" when absent),
 * "testcodeEnter" and "testcodeExit" (absent unless given).
 */
public class Location extends Element
{
	/**
	 * Coordinates as given in the model file; the reader passes 0 when they are absent.
	 */
	private final int x, y;

	/** Appends a new location to the template. */
	public Location(Template template, String name, int x, int y)
	{
		// The position is 1-based and taken from the count before adding. The first location gets
		// location[1].
		super(template.xpath + "/location[" + (template.getLocations().size() + 1) + "]");
		this.x = x;
		this.y = y;
		setProperty("name", name);
		setProperty("invariant", "");
		template.getLocations().add(this);
	}

	public String getName()
	{
		return (String) getPropertyValue("name");
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}
}
