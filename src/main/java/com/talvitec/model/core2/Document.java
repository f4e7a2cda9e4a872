package com.talvitec.model.core2;

import java.util.ArrayList;
import java.util.List;

/**
 * A model: global declarations, templates, system declaration and queries.
 * Properties: "declaration", "system" (never null), "#file" (null when unsaved), "#name".
 */
public class Document extends Element
{
	private final ArrayList<Template> templates = new ArrayList<>();
	private final QueryList queryList = new QueryList();

	public Document()
	{
		// The root XPath; templates and their parts build their paths from it.
		super("/nta");
		setProperty("declaration", "");
		// Both start empty, so they are present even when a file lacks them.
		setProperty("system", "");
	}

	public QueryList getQueryList()
	{
		return queryList;
	}

	public List<Template> getTemplates()
	{
		return templates;
	}
}
