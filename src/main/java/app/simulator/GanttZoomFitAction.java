/*
 * Action that sets the concrete simulator's Gantt zoom to the zoomer's fit value, so the chart up
 * to its end or marker fills the visible width.
 */
package app.simulator;

import com.talvitec.gui.simulator.concrete.ConcreteSimulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Zooms the Gantt chart to fit its width.
 */
public class GanttZoomFitAction extends AbstractAction {

    private final ConcreteSimulator simulator;

    public GanttZoomFitAction(ConcreteSimulator simulator) {
        this.simulator = simulator;
    }

    public void actionPerformed(ActionEvent e) {
        simulator.ganttPane.zoomer.setZoom(simulator.ganttPane.zoomer.getFitZoom());
    }
}
