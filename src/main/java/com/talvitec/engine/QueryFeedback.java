/*
 * Receives a query's progress and results. Engine.query first enables progress and sends system
 * info, then reports progress before, during and after the run.
 */
package com.talvitec.engine;

import java.util.ArrayList;

/**
 * Progress and results of a query, called during query().
 */
public interface QueryFeedback {

	void setProgressAvail(boolean avail);

	/**
	 * Memory figures are in bytes, and user, system and time are in milliseconds, as Engine's
	 * progress passes them.
	 */
	void setProgress(int waiting, long vmsize, long rss, long ram, long ramlocked, long sw, long swapped, long user, long system, long time);

	void setSystemInfo(long ramTotal, long ramFree, long swapTotal);

	void setLength(int length);

	void setCurrent(int current);

	void setTrace(char result, String message, ArrayList transitions, int loop, QueryResult qr);

	void setTraceSMC(char result, String message, ArrayList records, int loop, QueryResult qr);

	void setFeedback(String text);

	void appendText(String text);

	void setResultText(String text);
}
