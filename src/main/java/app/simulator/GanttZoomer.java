package app.simulator;

/**
 * Applies a zoom factor to the Gantt pane's renderer.
 */
public class GanttZoomer {

    private final GanttPane pane;

    public GanttZoomer(GanttViewModel model, GanttPane pane) {
        this.pane = pane;
    }

    public void setZoom(double zoom) {
        pane.zoomModel.zoom = zoom;
        // Example: zoom 1.5 gives 30 pixels per time unit.
        pane.renderer.scale = GanttRenderer.BASE * zoom;
        pane.refreshChart();
    }

    /** The zoom showing the chart up to its end in the visible width. */
    public double getFitZoom() {
        final double end = pane.renderer.end();
        // Example: a 660 px viewport leaves w = 600. With end 30, zoom = 600 / (20 * 30) = 1.0.
        final int w = pane.getViewport().getWidth() - 6 * GanttRenderer.PAD;
        return end > 0 && w > 0 ? w / (GanttRenderer.BASE * end) : pane.zoomModel.zoom.doubleValue();
    }
}
