package com.talvitec.engine;

import app.simulator.AbstractVerifierPanel;

import com.sun.management.OperatingSystemMXBean;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Query;
import com.talvitec.model.system.GanttChart;
import com.talvitec.model.system.SystemEdgeSelect;
import com.talvitec.model.system.TalvitecSystem;
import com.talvitec.model.system.concrete.ConcreteState;
import com.talvitec.model.system.concrete.ConcreteSuccessor;
import com.talvitec.model.system.symbolic.SymbolicState;
import com.talvitec.model.system.symbolic.SymbolicTransition;
import com.talvitec.server.Server;

import java.awt.EventQueue;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The verification engine (the stand-in of stubs/); jobs run in order on one worker thread.
 */
public class Engine {

	private final Server server = new Server();
	/**
	 * One thread runs jobs strictly in submit order; as a daemon it does not keep the JVM alive.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		final Thread t = new Thread(r, "Engine");
		t.setDaemon(true);
		return t;
	});
	/**
	 * volatile, so a system compiled on one thread is seen by getSystem on another.
	 */
	private volatile TalvitecSystem current;
	private static final OperatingSystemMXBean OS = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
	private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

	public void submit(AbstractVerifierPanel job) {
		worker.execute(() -> {
			// a cancel stops the rest of the job (all the queries of a verification)
			server.cancelled = false;
			try {
				job.run(this);
			} catch (Throwable t) {
				job.error(t);
			} finally {
				// Reset at both ends: a cancel issued between jobs is cleared when the next job
				// starts.
				server.cancelled = false;
			}
		});
	}

	public TalvitecSystem getSystem() {
		return current;
	}

	/** Compiles the document; null when it has errors (listed in problems), else it becomes current. */
	public TalvitecSystem getSystem(Document document, ArrayList<Problem> problems) throws EngineException {
		// Only a successful compile replaces current; with errors the previous system stays
		// current.
		final TalvitecSystem s = server.compile(document, problems);
		if (s != null) {
			current = s;
		}
		return s;
	}

	public QueryResult query(TalvitecSystem system, String options, Query query, QueryFeedback feedback) {
		// a new baseline for this query's figures, once the event thread has shown the previous query's
		final Runnable avail = () -> feedback.setProgressAvail(true);
		try {
			if (EventQueue.isDispatchThread()) {
				avail.run();
			} else {
				// invokeAndWait blocks the worker until the event thread has run it, and throws
				// when called on the event thread, hence the check.
				EventQueue.invokeAndWait(avail);
			}
		} catch (InterruptedException | InvocationTargetException e) {
		}
		feedback.setSystemInfo(OS.getTotalMemorySize(), OS.getFreeMemorySize(), OS.getTotalSwapSpaceSize());
		progress(feedback, 0);
		final QueryResult r = server.query(system, options == null ? "" : options, query.getFormula(), feedback, waiting -> progress(feedback, waiting));
		// Progress with waiting 0 is sent before and after the query; the callback reports in
		// between.
		progress(feedback, 0);
		return r;
	}

	/** This JVM's figures: bytes, and milliseconds of the calling thread's CPU time (all as user time) and of the clock. */
	private static void progress(QueryFeedback feedback, int waiting) {
		final Runtime rt = Runtime.getRuntime();
		// Heap in use: total 512 MB with 128 MB free gives 384 MB.
		final long used = rt.totalMemory() - rt.freeMemory();
		// Other RAM in use is the system's used memory less this heap's, floored at 0: 16 GB
		// total, 10 GB free and 384 MB heap give about 5.6 GB.
		feedback.setProgress(waiting, rt.totalMemory(), used, Math.max(0, OS.getTotalMemorySize() - OS.getFreeMemorySize() - used), 0,
				OS.getTotalSwapSpaceSize() - OS.getFreeSwapSpaceSize(), 0, THREADS.getCurrentThreadCpuTime() / 1000000, 0, System.nanoTime() / 1000000);
	}

	public void cancel() {
		// Only sets the flag; the worker clears it again when the current job ends.
		server.cancelled = true;
	}

	public SymbolicState getSymbolicInitialState(TalvitecSystem system) throws EngineException, CannotEvaluateException {
		return server.initial(system);
	}

	public ArrayList<SymbolicTransition> getSymbolicTransitions(TalvitecSystem system, SymbolicState state) throws EngineException, CannotEvaluateException {
		return server.successors(system, state);
	}

	/** Strategy "" or null: none. */
	public ConcreteState getConcreteInitialState(TalvitecSystem system, String strategy) throws EngineException, CannotEvaluateException {
		return server.concreteInitial(system, strategy);
	}

	/** Delays, then takes the edges (none: delay only). */
	public ConcreteSuccessor getConcreteSuccessor(TalvitecSystem system, ConcreteState state, SystemEdgeSelect[] edges, BigDecimal currentTime, BigDecimal delay) throws EngineException, CannotEvaluateException {
		return server.concreteSuccessor(system, state, edges, currentTime, delay);
	}

	public GanttChart getGanttChart(TalvitecSystem system, BigDecimal time) throws EngineException, CannotEvaluateException {
		return server.gantt(system, time);
	}

	public ArrayList<String> getStrategies() throws EngineException, CannotEvaluateException {
		// Uses the last successfully compiled system, which is null before any compile.
		return server.strategies(current);
	}
}
