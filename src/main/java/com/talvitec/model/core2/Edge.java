package com.talvitec.model.core2;

/**
 * A transition of a template. Properties: "guard", "synchronisation", "assignment" ("" when
 * absent), "testcode" (absent unless given).
 */
public class Edge extends Element
{
	private final Location source, target;

	/** Appends a new edge to the template. */
	public Edge(Template template, Location source, Location target)
	{
		// The position is 1-based and taken from the current edge count. A template with two edges
		// gives transition[3].
		super(template.xpath + "/transition[" + (template.getEdges().size() + 1) + "]");
		this.source = source;
		this.target = target;
		setProperty("guard", "");
		setProperty("synchronisation", "");
		setProperty("assignment", "");
		// Added last, after its path is made, so the index matches its place in the list.
		template.getEdges().add(this);
	}

	public Location getSource()
	{
		return source;
	}

	public Location getTarget()
	{
		return target;
	}

	/** "Source -> Target" */
	public String getName()
	{
		return source.getName() + " -> " + target.getName();
	}
}
