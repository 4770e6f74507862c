package usi.instrumentation;

/**
 * The agent's run-time state: InputParser sets it from the options, and FlyBy, GC and
 * FlyByInjection read it while they run.
 */
public class EpisodeTracker {
	
	public static long filterThreshold;
	public static long longLatencyThreshold;
	public static String outputLiLaTrace;
	public static String outputTraceDirectory;
	public static String classCacheFile;
	public static int stackDepth;
	public static int samplingRatio;
	public static String userName;
	public static String password;
	public static String server;
	public static String remoteTraceDirectory;
	// 1L when the option is given
	public static long createDirectory;
	public static long uploadParentship;
	
	// FlyBy sizes its ring from bufferSize when it loads, so both start positive.
	public static int delayMs = 100;
	public static int bufferSize = 100;
	
	public static boolean samplingInternal;
	public static boolean flybyInternal;
	public static boolean GCInternal;
	public static boolean writerInternal;
	public static boolean perfmon2Enabled;
	public static boolean perfcounterEnabled;
	public static boolean printLiLaCosts;
	
	// Set by the shutdown hook and read by the sampling threads: shutdownFlag makes performPrint
	// write at once, killProfilers ends their loops.
	public static volatile boolean shutdownFlag;
	public static volatile boolean killProfilers;
}
