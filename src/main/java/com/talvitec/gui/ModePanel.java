package com.talvitec.gui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A panel with a caption in its border; used as the XML tag "modepanel". Its layout is a
 * BorderLayout unless the view sets another.
 */
public class ModePanel extends JPanel {

	/**
	 * One border is kept, so setCaption changes its title in place.
	 */
	private final TitledBorder border = BorderFactory.createTitledBorder("");

	public ModePanel() {
		super(new BorderLayout());
		setBorder(border);
	}

	public void setCaption(String caption) {
		border.setTitle(caption);
		// Repaints so the new title shows at once.
		repaint();
	}
}
