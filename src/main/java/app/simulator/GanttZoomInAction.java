/*
 * Action that zooms the concrete simulator's Gantt chart in by a fixed factor relative to the
 * current zoom.
 */
package app.simulator;

import com.talvitec.gui.simulator.concrete.ConcreteSimulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Zooms the Gantt chart in.
 */
public class GanttZoomInAction extends AbstractAction {

    private final ConcreteSimulator simulator;

    public GanttZoomInAction(ConcreteSimulator simulator) {
        this.simulator = simulator;
    }

    public void actionPerformed(ActionEvent e) {
        final GanttPane p = simulator.ganttPane;
        // Each press multiplies the zoom by 1.5, for example 1 to 1.5 to 2.25. The zoomer then
        // sets scale to BASE times the zoom and refreshes the pane.
        p.zoomer.setZoom(p.zoomModel.zoom.doubleValue() * 1.5);
    }
}
