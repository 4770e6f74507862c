package usi.instrumentation;

/**
 * Names the agent's output files.
 */
public class FileNames {
	
	/**
	 * Names the trace after the start time, keeps that name alone in Settings.outputOnlyFileName and
	 * returns it joined to the directory with one '/'.
	 */
	public static String getFullTraceOutputName(String directory, String dateandtime) {
		Settings.outputOnlyFileName = dateandtime + ".lilatrc";
		if (directory.endsWith("/")) {
			return directory + Settings.outputOnlyFileName;
		}
		return directory + "/" + Settings.outputOnlyFileName;
	}
}
