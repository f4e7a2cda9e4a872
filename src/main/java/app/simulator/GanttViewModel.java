package app.simulator;

import com.talvitec.model.system.GanttChart;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * The Gantt charts of the trace's states, the one shown and the time marker (absolute time).
 */
public class GanttViewModel extends Observable {

    public List<GanttChart> charts = new ArrayList<GanttChart>();
    /**
     * -1 means no chart is shown.
     */
    public int currentIndex = -1;
    public BigDecimal time = BigDecimal.ZERO;

    /**
     * Only this setter notifies observers. Assigning the public fields directly does not.
     */
    public void setTime(BigDecimal time) {
        this.time = time;
        setChanged();
        notifyObservers();
    }

    /** The chart shown, or null. */
    public GanttChart getChart() {
        // Any index outside the list, -1 included, gives null.
        return currentIndex >= 0 && currentIndex < charts.size() ? charts.get(currentIndex) : null;
    }
}
