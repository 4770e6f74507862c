package usi.instrumentation;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The options as InputParser read them.
 */
public class Settings {
	
	// Taken once, so every file of one run carries the same start time in its name.
	public static String dateandtime = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
	public static String outputLiLaTraceFile;
	public static String outputOnlyFileName;
	
	public static long longLatencyThreshold;
	public static String classFile;
	public static String text;
	public static int samplingRatio;
	public static String userName;
	public static String password;
	public static String server;
	public static boolean parseOutputFile;
	public static String parseOutputFileName;
	public static String CLASSPATH;
	public static boolean instrumentClassesOnPath;
	public static int flybyDelay;
	public static int flybyBufferSize;
	
	public static boolean excludeListener;
	public static boolean excludeNative;
	public static boolean excludePaint;
	// On unless /excludeDecisionCache is given.
	public static boolean decisionCache = true;
	public static boolean forceSelected;
	public static boolean classVersionCheckSelected;
	public static boolean uploadParentship;
	public static boolean printLiLaCosts;
	public static boolean printLiLaCostsInDetails;
}
