package com.talvitec.model.core2;

import java.util.ArrayList;
import java.util.List;

/**
 * A process template. Properties: "name", "declaration" ("" when absent).
 */
public class Template extends Element
{
	private final ArrayList<Location> locations = new ArrayList<>();
	private final ArrayList<Edge> edges = new ArrayList<>();
	private Location init;

	/** Appends a new template to the document. */
	public Template(Document document, String name)
	{
		// The position is 1-based, from the document's template count, so the first template gets
		// template[1]. Locations and edges extend this path.
		super("/nta/template[" + (document.getTemplates().size() + 1) + "]");
		setProperty("name", name);
		setProperty("declaration", "");
		document.getTemplates().add(this);
	}

	public String getName()
	{
		return (String) getPropertyValue("name");
	}

	public List<Location> getLocations()
	{
		return locations;
	}

	public List<Edge> getEdges()
	{
		return edges;
	}

	/** The initial location, or null when none is given. */
	public Location getInit()
	{
		return init;
	}

	public void setInit(Location init)
	{
		// Not checked to be one of this template's locations.
		this.init = init;
	}
}
