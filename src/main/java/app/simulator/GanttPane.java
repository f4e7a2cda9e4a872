/*
 * Scroll pane that holds the Gantt renderer with its zoomer and zoom model, public fields that are
 * assigned from outside. Every change ends in refreshChart, which lays out and repaints the chart
 * body and both headers.
 */
package app.simulator;

import com.talvitec.model.system.GanttChart;

import java.util.ArrayList;

import javax.swing.JScrollPane;

/**
 * Scroll pane of the concrete simulator's Gantt chart (XML tag ganttpane).
 */
public class GanttPane extends JScrollPane {

    public GanttRenderer renderer;
    public GanttZoomer zoomer;
    public GanttZoomModel zoomModel;

    public void setViewModel(GanttViewModel model) {
        renderer.setModel(model);
        refreshChart();
    }

    public void clear() {
        // Setting the index to -1 makes the view model's getChart return null, so the renderer
        // draws no rows.
        renderer.model.charts = new ArrayList<GanttChart>();
        renderer.model.currentIndex = -1;
        refreshChart();
    }

    public void refreshChart() {
        renderer.revalidate();
        renderer.repaint();
        // The headers are separate components installed by the renderer and do not repaint with
        // it, so each is asked to repaint explicitly.
        getRowHeader().getView().repaint();
        getColumnHeader().getView().repaint();
    }
}
