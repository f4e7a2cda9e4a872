package app.simulator;

import java.awt.Color;

import javax.swing.JPanel;

/**
 * The upper left corner of the Gantt pane, between the process names and the time ruler.
 */
public class CornerComponent extends JPanel {

    public CornerComponent() {
        // White matches the background of the Gantt pane around it.
        setBackground(Color.WHITE);
    }
}
