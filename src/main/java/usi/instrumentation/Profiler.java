package usi.instrumentation;

import java.awt.AWTException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.Instrumentation;

import usi.profiler.java.FlyBy;
import usi.profiler.java.GC;

/**
 * The agent's start: reads the options, starts FlyBy and GC, puts the tray icons up and, at exit,
 * writes what is still held and closes the files.
 */
public class Profiler {
	
	// Opened by InputParser under /outputTraceDirectory; while null, the output goes to stdout.
	public static FileOutputStream outputTraceFileHandler;
	public static FileOutputStream outputTraceSamplingFileHandler;
	public static FileOutputStream outputTraceFlybySamplingFileHandler;
	public static FileOutputStream outputTraceGCFileHandler;
	
	public static void premain(String agentArgs, Instrumentation inst) {
		// A throw out of premain would end the program, so a bad option only keeps the agent out.
		try {
			InputParser.parseInput(agentArgs);
		} catch (InvalidInputArgument | IOException | NumberFormatException ex) {
			System.out.println("LiLa: " + ex.getMessage() + "; the agent is not started");
			return;
		}
		if (InputParser.hasInputCollisions()) {
			System.out.println("LiLa: /classCache collides with"
					+ (Settings.parseOutputFile ? " /listCachedClasses" : "")
					+ (Settings.instrumentClassesOnPath ? " /instrumentClassesOnPath" : "")
					+ "; the agent is not started");
			return;
		}
		if (EpisodeTracker.flybyInternal) {
			startDaemon(new FlyBy(), "FlyBy");
		}
		if (EpisodeTracker.GCInternal) {
			startDaemon(new GC(), "GC");
		}
		Runtime.getRuntime().addShutdownHook(new Thread(Profiler::shutdown, "LiLa shutdown"));
		try {
			FlyByInjection.inject();
		} catch (AWTException | UnsupportedOperationException ex) {
			// UnsupportedOperationException covers HeadlessException too.
			System.out.println("LiLa: no system tray on this desktop, so no tray icons");
		}
	}
	
	/** Daemon threads, so that the program ends as it would without the agent. */
	private static void startDaemon(Runnable profiler, String name) {
		Thread thread = new Thread(profiler, name);
		thread.setDaemon(true);
		thread.start();
	}
	
	private static void shutdown() {
		EpisodeTracker.shutdownFlag = true;
		EpisodeTracker.killProfilers = true;
		// With shutdownFlag set, performPrint writes the block it holds at once.
		if (outputTraceFlybySamplingFileHandler != null) {
			FlyBy.performPrint("");
		}
		if (outputTraceGCFileHandler != null) {
			GC.performPrint("");
		}
		for (FileOutputStream handler : new FileOutputStream[] { outputTraceFileHandler,
				outputTraceSamplingFileHandler, outputTraceFlybySamplingFileHandler, outputTraceGCFileHandler }) {
			if (handler != null) {
				try {
					handler.close();
				} catch (IOException ex) {
					// Nothing more can be done at exit.
				}
			}
		}
	}
}
