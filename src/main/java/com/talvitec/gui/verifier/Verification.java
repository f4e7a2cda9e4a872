/*
 * Runs the verification engine over a list of queries while a dialog shows progress and CPU,
 * memory and swap load. run works through the properties on the calling thread and passes this
 * object to e.query as the feedback target. It posts start, result and finish tasks to the Swing
 * event queue, so the GUI updates on the event thread while the engine blocks. The engine reports
 * back through setProgress, setLength, setTrace and setFeedback. Baselines, previous samples and
 * peaks are kept in fields that setProgress re-bases after setProgressAvail. Static accessors
 * expose private state to the task classes.
 */
package com.talvitec.gui.verifier;

import com.talvitec.engine.CannotEvaluateException;
import com.talvitec.engine.Engine;
import com.talvitec.engine.QueryFeedback;
import com.talvitec.engine.QueryResult;
import com.talvitec.gui.SystemInspector;
import com.talvitec.gui.simulator.concrete.ConcreteSimulator;
import com.talvitec.gui.simulator.symbolic.SymbolicSimulator;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Query;
import com.talvitec.model.system.TalvitecSystem;

import java.awt.Color;
import java.awt.EventQueue;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import app.simulator.AbstractVerifierPanel;
import app.simulator.ElapsedTimeUpdater;
import app.simulator.FeedbackDisplayTask;
import app.simulator.LengthUpdateTask;
import app.simulator.OptionPaneListener;
import app.simulator.PropertyResultTask;
import app.simulator.PropertyStartTask;
import app.simulator.SmcTraceDisplayTask;
import app.simulator.StackedProgressBar;
import app.simulator.TraceDisplayTask;
import app.simulator.VerificationFinishTask;
import app.simulator.XmlViewLoader;

public class Verification extends AbstractVerifierPanel implements QueryFeedback
{
	/** localization of verifier */
	private final static ResourceBundle locale = ResourceBundle.getBundle("locale.Verifier");

	/**
	 * MessageFormat patterns; each is formatted with numbers, zeros at construction and live
	 * values in setProgress.
	 */
	private final static String
		vd_loadLabel = locale.getString("vd_pwlistLoad"),
		vd_cpuLabel = locale.getString("vd_cpuLabel"),
		vd_memLabel = locale.getString("vd_memLabel"),
		vd_swapLabel = locale.getString("vd_swapLabel");

	public SymbolicSimulator simulator;
	public ConcreteSimulator concreteSimulator;

	public Verifier verifier;
	/**
	 * Raw list read by index and cast to Query.
	 */
	ArrayList properties; // Properties to be verified
	/**
	 * Exceptions from query results, cleared at the start of each run that finds a system.
	 */
	public ArrayList errors = new ArrayList();

	public JDialog dialog;

	public SystemInspector inspector;

	// GUI components.
	private JLabel
	  note,
	  pwlistload,

	  cpulabel,
	  memlabel,
	  swaplabel;

	private JProgressBar progress;
	private StackedProgressBar
	  cpuload,
	  memload,
	  swapload;
	private JCheckBox cancelif;

	// For reporting.
	private boolean firstprogress = true;

	/**
	 * The start values come from the first progress report and the old values from the previous
	 * one; their differences give CPU percentages and totals.
	 */
	private long
	  startuser,
	  startsys,

	  olduser,
	  oldsys,

	  starttime,
	  oldtime,

	  vmpeak,

	  rsspeak;

	private final javax.swing.Timer timer;

	/**
	 * Reset to 0 by setLength and updated by setCurrent; tasks read it through getCurrentIndex.
	 */
	private int current;

	/** The Xml document associated with the current verification */
	private Document document;

	/** The property currently being verified. */
	private Query currentProperty;

	public Verification(SystemInspector system2show, ArrayList properties, Document document)
	{
		inspector = system2show;
                verifier = inspector.verifier;
                simulator = inspector.simulator;
                concreteSimulator = inspector.concreteSimulator;
		this.properties	= properties;
		this.document = document;

		try {
			XmlViewLoader loader = new XmlViewLoader(this);
			// The tag must be registered before render so the XML can create StackedProgressBar
			// components.
			loader.getTaglib().registerTag("stackbar", StackedProgressBar.class);
			// The labels and bars are never assigned in this class, so the rendered view must
			// supply them; the pane offers a single cancel option.
			JOptionPane pane = new JOptionPane(
				loader.render("xml/VerificationDialog.xml"),
				JOptionPane.INFORMATION_MESSAGE,
				JOptionPane.YES_NO_OPTION,
				null,
				new String[] {locale.getString("v_cancel")}
			);
			dialog = pane.createDialog(inspector, locale.getString("vd_title"));
			pane.addPropertyChangeListener(new OptionPaneListener(this));
		} catch (Exception e) {
			// Any failure while building the dialog becomes unchecked, so the constructor declares
			// no exceptions.
			throw new RuntimeException(e);
		}

		Object[] arguments = new Object[] {0};


		pwlistload.setText(MessageFormat.format(vd_loadLabel, arguments));

		Object[] arguments2 = new Object[] { 0, 0, 0 };

		cpulabel.setText(MessageFormat.format(vd_cpuLabel, arguments2));

		memlabel.setText(MessageFormat.format(vd_memLabel, arguments2));

		Object[] arguments3 = new Object[] { 0, 0 };

		swaplabel.setText(MessageFormat.format(vd_swapLabel, arguments3));

		// Two segments, user and system CPU percent, on a 0–100 scale; the system segment is drawn
		// dark red.
		cpuload.setSegments(new long[2]);
		cpuload.setMaximum(100);
		cpuload.colors[1] = Color.red.darker();

		// Ticks every 1000 ms but does not start until setLength.
		timer = new javax.swing.Timer(1000, new ElapsedTimeUpdater(this));
	}

	/** Verifies each of the properties with the given engine. */
	public void run(Engine e)
	{
		try {
			TalvitecSystem s;
			// Queries run against the document's system if one was given, otherwise against the
			// inspector's current system.
			if (document != null) {
				s = inspector.getSystem(document);
                        } else
				s = (TalvitecSystem) inspector.system.value;

			// With no system, no query runs, but the finally block still stops the timer and posts
			// the finish task.
			if (s != null) {
				String seed = verifier.options.getText();

				errors.clear();

				for (int index = 0; index < properties.size(); index++) {
					Query property = (Query) properties.get(index);

					EventQueue.invokeLater(new PropertyStartTask(this, index));

					// setResultText uses this while e.query is running.
					currentProperty = property;

					QueryResult qr = e.query(s, seed, property, this);

					if (qr.getException() != null)
						errors.add(qr.getException());

					EventQueue.invokeLater(new PropertyResultTask(this, property, qr));

				}
			}
		} finally {
			// In finally, so the timer stops and the finish task is posted even if a query throws.
			timer.stop();
			EventQueue.invokeLater(new VerificationFinishTask(this));
		}
	}

	/**
	 *	Print an overview of the verifiers resource usage.
	 */
	private void reportResourceUsage()
	{
		final long udiff = olduser-startuser;
		final long sdiff = oldsys-startsys;
		final long tdiff = oldtime-starttime;

		// Divided by 1000, so a difference of 2500 becomes 2.5.
		final double uTime = ((double)udiff)/1000;
		final double sTime = ((double)sdiff)/1000;
		final double tTime = ((double)tdiff)/1000;

		final Object[] timeUsed = new Object[] { uTime, sTime, tTime };
		verifier.appendStatus(MessageFormat.format(locale.getString("vd_timeused"), timeUsed));

		// Unlike the labels, the peaks are reported unshifted.
		final Object[] memUsed = new Object[] { rsspeak, vmpeak };
		verifier.appendStatus(MessageFormat.format(locale.getString("vd_memused"), memUsed));
	}

	/**
	 * Sets the maximum of memload (RAM) and swapload (SW)
	 */
	public void setSystemInfo(long ram_total, long ram_free, long sw_total)
	{
		// Memory is split into three segments (rss, free, ram) and swap into two (used, free); the
		// totals become the bar maxima used in setProgress.
		memload.setSegments(new long[3]);
		memload.setTotal(ram_total);
		swapload.setSegments(new long[2]);
		swapload.setTotal(sw_total);
	}

	public void setProgressAvail(boolean avail)
	{
		// The next setProgress call will take new baselines and reset the peaks.
		firstprogress = true;
		pwlistload.setVisible(avail);
		cpuload.setVisible(avail);
		cpulabel.setVisible(avail);
		memload.setVisible(avail);
		memlabel.setVisible(avail);
		swapload.setVisible(avail);
		swaplabel.setVisible(avail);
		cancelif.setVisible(avail);
		dialog.pack();
		dialog.validate();
	}

	public void setProgress(int waiting, long vmsize, long rss, long ram, long ramlocked, long sw, long swapped, long user, long system, long time)
	{
		if (firstprogress)	{
			startuser = user;
			startsys = system;
			starttime = time;

			firstprogress = false;

			vmpeak = 0;
			rsspeak = 0;
		}

		final Object[] load = new Object[] {waiting};

		pwlistload.setText(MessageFormat.format(vd_loadLabel, load));

		final long ramTotal = memload.getMaximum();

		// Skipped when time has not advanced, which avoids dividing by zero; e.g. user up 500 over
		// a time step of 1000 gives a 50% segment.
		if (time > oldtime) {
			cpuload.setSegment(0, (100*(user-olduser))/(time-oldtime));
			cpuload.setSegment(1, (100*(system-oldsys))/(time-oldtime));

			Object[] cpu = new Object[] {(user-startuser)/1000, (system-startsys)/1000, (time-starttime)/1000};

			cpulabel.setText(MessageFormat.format(vd_cpuLabel, cpu));

		}

		olduser = user;
		oldsys = system;
		oldtime = time;

		if (vmpeak<vmsize)
			vmpeak = vmsize;

		if (rsspeak<rss)
			rsspeak = rss;

		// Example: total 8192, rss 1024, ram 2048 and ramlocked 0 leave 5120 free.
		final long ramFree = ramTotal-rss-ram-ramlocked;

		memload.setSegment(0, rss);
		memload.setSegment(1, ramFree);
		memload.setSegment(2, ram);

		// Labels show kilobytes
		final Object[] memory = new Object[] {rss >> 10, ramFree >> 10, ram >> 10};
		memlabel.setText(MessageFormat.format(vd_memLabel, memory));

		final long swapFree = swapload.getMaximum()-sw-swapped;

		swapload.setSegment(0, sw);
		swapload.setSegment(1, swapFree);

		final Object[] swap = new Object[] {sw >> 10, swapFree >> 10};
		swaplabel.setText(MessageFormat.format(vd_swapLabel, swap));

		// With the box ticked, the engine is cancelled once the virtual size exceeds the RAM total
		// set in setSystemInfo.
		if (cancelif.isSelected() && vmsize>memload.getMaximum()) {
			inspector.engine.cancel();
			verifier.appendStatus(locale.getString("v_killing") + "\n");

			reportResourceUsage();
		}

		if (dialog != null)
			dialog.repaint();
	}

	public void setLength(int n)
	{
		// Updating the display is posted to the event thread, while the counter reset and timer
		// start happen here.
		EventQueue.invokeLater(new LengthUpdateTask(this, n));
		current = 0;
		timer.start();
	}

	public void setCurrent(int n)
	{
		current = n;
	}

	public void setTrace(char status, String message, ArrayList transitions, int loop, QueryResult qr)
	{
		// A trace ends the timed phase.
		timer.stop();

		if (transitions != null) {
			try {
				// Blocks the engine thread until the trace is shown; interruption and exceptions
				// from the task are ignored.
				EventQueue.invokeAndWait(new TraceDisplayTask(this, message, qr, transitions, loop));
			} catch (InterruptedException ie) {
			} catch (java.lang.reflect.InvocationTargetException ite) {
			}
		} else {
			// Without transitions only the message is shown.
			setFeedback(message);
		}
	}

	public void setTraceSMC(char status, String message, ArrayList transitions, int length, QueryResult qr)
	{
		timer.stop();
		if (transitions != null) {
			try {
				EventQueue.invokeAndWait(new SmcTraceDisplayTask(this, message, qr, transitions, length));
			} catch (InterruptedException ie) {
			} catch (java.lang.reflect.InvocationTargetException ite) {
			}
		} else {
                        setFeedback(message);
                }
	}

	/** Show the output from the verification engine on the progress bar */
	public void setFeedback(String message)
	{
		// Null or empty messages are dropped.
		if (message != null && message.length()>0) {
			try {
				EventQueue.invokeLater(new FeedbackDisplayTask(this, message));
			} catch (Exception ex) {
			}
		}
	}

	/** Append the given text to the result area of the Verifier */
	public void appendText(String message)
	{
		verifier.appendStatus(message);
	}

	/** Set result for currently executing property */
	public void setResultText(String resultText)
	{
		// Relies on run having set currentProperty before calling e.query.
		currentProperty.getResult().setMessage(resultText);
	}


	/* Some accessors used by the tasks */

	public static ResourceBundle getResourceBundle()
	{
		return locale;
	}

	public static void reportResourceUsageOf(Verification v)
	{
		v.reportResourceUsage();
	}

	public static int getCurrentIndex(Verification v)
	{
		return v.current;
	}

	public static JProgressBar getProgressBar(Verification v)
	{
		return v.progress;
	}

	public static void startProperty(Verification v, int r)
	{
		// r is zero-based; for r = 0 of 3 properties the note shows 1 of 3 and the bar is set to 0
		// of 3.
		Query property = (Query) v.properties.get(r);

		v.verifier.appendStatus(property.getShortFormula());
		property.setResult(new QueryResult());

		final Object[] propertyNo = new Object[] { r+1, v.properties.size()};
		v.note.setText(MessageFormat.format(locale.getString("vd_propertyNo"),propertyNo));

		v.progress.setMaximum(v.properties.size());
		v.progress.setValue(r);

		// With a single property a fraction is meaningless, so the bar is indeterminate.
		v.progress.setIndeterminate(v.properties.size()==1);
	}

	public static void finishProperty(Verification v, Query property, QueryResult qr)
	{
		// Indexed by status; only statuses 1–4 select from it, e.g. status 2 gives
		// v_propertyMaybeSatisfied.
		final String[] verificationResults = { "v_errorMessage" ,"v_propertySatisfied",
											 "v_propertyMaybeSatisfied", "v_propertyMaybeNotSatisfied",
											 "v_propertyNotSatisfied" };

		v.reportResourceUsage();

		final int result = qr.getStatus();

		if (result > 0 && result < 5) {
			v.verifier.appendStatus(locale.getString(verificationResults[result]));

		} else {
			// Any other status is expected to be the error status 5.
			assert qr.getStatus() == 5;

			CannotEvaluateException e = qr.getException();
			if (e != null) {
				String msg = locale.getString("v_errorMessage") + e.getMessage() + "\n";
				v.verifier.appendStatus(msg);

				if (!e.errorPath.isEmpty()) {
					// A span is written as start->end, e.g. 3->7, and a single position as just 3.
					String lines = e.endLine > e.startLine
						? (e.startLine + "->" + e.endLine)
						: String.valueOf(e.startLine);
					String columns = e.endColumn > e.startColumn
						? (e.startColumn + "->" + e.endColumn)
						: String.valueOf(e.startColumn);
					msg = locale.getString("v_errorLocation") + e.errorPath + ":" + lines + ":" + columns;
					v.verifier.appendStatus(msg);
				}
				if (!e.errorContext.isEmpty()) {
					msg = locale.getString("v_errorContext") + e.errorContext;
					v.verifier.appendStatus(msg);
				}

			}
		}

		// Replaces the empty result that startProperty gave the property.
		property.setResult(qr);
	}

	public static JLabel getNoteLabel(Verification v)
	{
		return v.note;
	}

}
