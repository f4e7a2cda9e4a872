/*
 * Background timer that keeps posting a pending Runnable to the Swing event thread and blocks
 * while nothing is pending. After setPending installs a task, the loop sleeps for the current
 * delay before each post, so the first post also comes one delay after the task is set. A JSlider
 * registered through stateChanged sets that delay. The fields pending and delay are shared with
 * the event thread and are read and written only inside synchronized methods or blocks.
 */
package app.simulator;

import com.talvitec.gui.simulator.concrete.ConcreteSimulator;

import java.awt.EventQueue;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class AnimationThread extends Thread implements ChangeListener {

    private Runnable pending = null;
    private long delay = 1000;
    private ConcreteSimulator simulator;

    public AnimationThread(ConcreteSimulator simulator) {
        super("SimulationThread");
        this.simulator = simulator;
        // Daemon, so this endless loop does not keep the JVM alive on its own.
        setDaemon(true);
        start();
    }

    @Override
    public final void run() {
        try {
            while (true) {
                if (getPending() != null) {
                    sleep(getDelay());
                }

                // Read again after the sleep, so a task cleared during the pause is not posted.
                final Runnable toRun = getPending();
                if (toRun != null) {
                    EventQueue.invokeLater(toRun);
                } else {
                    synchronized (this) {
                        // Re-checked under the lock, so a setPending that lands after the earlier
                        // read cannot notify before this wait begins and the wake-up is not lost.
                        if (pending == null) {
                            wait();
                        }
                    }
                }

            }
        } catch (InterruptedException ie) {
            return;
        }
    }

    public synchronized final void setPending(Runnable r) {
        pending = r;
        notify();
    }

    public synchronized final Runnable getPending() {
        return pending;
    }

    private synchronized void setDelay(long d) {
        delay = d;
    }

    private synchronized long getDelay() {
        return delay;
    }

    public final void stateChanged(ChangeEvent ce) {
        final Object source = ce.getSource();
        if (source instanceof JSlider) {
            // Slider value 30 gives 30000 / 60 = 500 ms; the integer division rounds down, so a
            // value of 1 gives 16 ms.
            setDelay((((JSlider) source).getValue() * 1000) / 60);
        }
    }
}
