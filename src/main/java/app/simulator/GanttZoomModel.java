package app.simulator;

/**
 * The Gantt chart's zoom factor.
 */
public class GanttZoomModel {

	public Number zoom = 1.0;
	GanttViewModel model;

	public GanttZoomModel(GanttViewModel model, GanttPane pane) {
		this.model = model;
	}
}
