package org.nortanor.ant.client;

/**
 * A batch run's report; the poll loop only needs to know whether it still runs.
 */
public class BatchReport {
	/**
	 * Public so Jackson can fill it from the report's "running" property.
	 */
	public boolean running;

	public boolean isRunning() {
		return running;
	}
}
