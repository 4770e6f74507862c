/*
 * Prints the agent's option list on stdout when /help is given.
 */
package usi.instrumentation;

/**
 * What the agent tells its user.
 */
public class Message {
	
	/** Prints every option of InputKeywords with what it sets. */
	public static void help() {
		// The closing delimiter sits on the last option line, so the text block ends without a
		// newline and println adds the only one. The tabs common to every line are stripped, while
		// the two spaces before each option stay. Names are matched with their exact case: the
		// tests reject /javaFlyBy and /javaGc. A value keeps every '=' after the first, so
		// /text=a=b gives a=b. /samplingMaxStackDepth=ALL leaves the depth as it was. A value that
		// is no number makes parseInput throw NumberFormatException, and premain then prints it
		// and leaves the agent off.
		System.out.println("""
				Options, each as /key=<value> or /flag, separated by spaces:
				  /filterThreshold=<n>             the filter threshold
				  /addLongEventDumps=<n>           the latency above which long events are dumped
				  /outputTraceDirectory=<dir>      writes the trace and the sampling, FlyBy and GC files into <dir>, which must exist; else all goes to stdout
				  /classCache=<file>               the class cache file
				  /excludeListeners                leaves listeners out
				  /excludeNatives                  leaves native methods out
				  /excludePaints                   leaves paint methods out
				  /useLiLaConfigurationFile        takes the options from ./LiLaConfiguration-4.txt, one a line, and ignores the others given
				  /text=<text>                     a free text
				  /excludeDecisionCache            turns the decision cache off
				  /forceClassCacheRewrite          rewrites the class cache
				  /classCheck                      checks that cached classes have the same version
				  /samplingMaxStackDepth=<n|ALL>   the deepest stack sampled; ALL keeps the default
				  /samplingRate=<n>                the sampling ratio
				  /userName=<name>                 the user name on the server
				  /password=<password>             the password on the server
				  /server=<host>                   the server that traces go to
				  /remoteTraceDirectory=<dir>      the trace directory on the server
				  /createRemoteTraceDirectory      creates that directory
				  /uploadParentship                uploads the parentship too
				  /enablePerfmon2                  turns perfmon2 on
				  /enablePerfCounter               turns the performance counters on
				  /setHPCEvent=<event>             accepted; sets nothing
				  /help                            prints this list
				  /printLiLaCosts                  prints what the agent's own calls cost
				  /printLiLaCostsInDetails         prints those costs in detail
				  /listCachedClasses=<file>        writes all instrumented classes into one file
				  /instrumentClassesOnPath=<path>  instruments the classes on <path>
				  /flybyDelay=<ms>                 the time between two FlyBy samples
				  /flybyBufferSize=<n>             how many samples the FlyBy ring keeps
				  /javaGC                          writes GC marks
				  /javaSampling                    turns the Java sampling on
				  /javaFlyby                       turns the Java FlyBy on: it samples every thread's stack and reports on demand
				  /javaWriter                      turns the Java writer on""");
	}
}
