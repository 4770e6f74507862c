/*
 * Starts a fresh JVM with the packed agent and the main method below. It checks the exit code and
 * what that JVM printed, or what it wrote into a temporary directory.
 */
package usi.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loads the packed jar with -javaagent into a JVM that runs the main method below.
 */
public class ProfilerIT {
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	/** The program profiled: it runs long enough for FlyBy to take samples. */
	public static void main(String[] args) throws Exception {
		// 500 ms leaves FlyBy time to take samples before exit.
		Thread.sleep(500);
		System.out.println("the program ran");
	}
	
	private static String run(String options) throws Exception {
		// agent.jar must be set as a system property, and the text after '=' reaches premain as
		// agentArgs.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-javaagent:" + System.getProperty("agent.jar") + "=" + options,
				"-cp", System.getProperty("java.class.path"), ProfilerIT.class.getName());
		// No desktop: the tray's icons would keep the program from ending.
		builder.environment().remove("DISPLAY");
		Process program = builder.redirectErrorStream(true).start();
		// Read to the end before waitFor, so a full output pipe cannot block the child.
		String printed = new String(program.getInputStream().readAllBytes());
		assertEquals(printed, 0, program.waitFor());
		assertTrue(printed, printed.contains("the program ran\n"));
		return printed;
	}
	
	@Test
	public void premainStartsFlyByAndGCOnStdout() throws Exception {
		String printed = run("/javaFlyby /javaGC");
		assertTrue(printed, printed.contains("$\t#\tnumberOfThreads\t"));
		// (?s) lets .* cross lines around the GC marks.
		assertTrue(printed, printed.matches("(?s).*GCStart\t\\d+\nGCEnd\t\\d+\n.*"));
	}
	
	@Test
	public void premainWritesTheLastBlocksAtExit() throws Exception {
		String printed = run("/javaFlyby /javaGC /outputTraceDirectory=" + folder.getRoot());
		// With a directory given, the GC marks go to its file and not to stdout.
		assertFalse(printed, printed.contains("GCStart"));
		String[] names = folder.getRoot().list();
		// The trace, FlyBy and GC files; /javaSampling is not given, so there is no sampling file.
		assertEquals(3, names.length);
		for (String name : names) {
			File file = new File(folder.getRoot(), name);
			if (name.endsWith(".lilatrc")) {
				continue;
			}
			assertTrue(name, name.endsWith("flybySamplingOutput.txt") || name.endsWith("GCOutput.txt"));
			DataInputStream blocks = new DataInputStream(new FileInputStream(file));
			// A big-endian 4-byte size, then that many bytes of block.
			int size = blocks.readInt();
			blocks.skipBytes(size);
			// All that the profiler printed stands in one block, written at exit.
			assertEquals(name, 0, blocks.available());
			blocks.close();
			assertEquals(name, 4 + size, file.length());
		}
	}
	
	@Test
	public void anUnknownOptionLeavesTheProgramRunningWithoutTheAgent() throws Exception {
		// /javaGc differs only in case, so the second argument is rejected.
		String printed = run("/javaFlyby /javaGc");
		assertTrue(printed, printed.startsWith("LiLa: argument number 2 is not an option"));
		assertFalse(printed, printed.contains("$\t#"));
	}
}
