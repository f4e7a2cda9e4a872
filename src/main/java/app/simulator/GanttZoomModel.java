package app.simulator;

/**
 * The Gantt chart's zoom factor.
 */
public class GanttZoomModel {

    /**
     * Zoom 1.0 means GanttRenderer.BASE, 20 pixels per time unit.
     */
    public Number zoom = 1.0;

    public GanttZoomModel(GanttViewModel model, GanttPane pane) {
    }
}
