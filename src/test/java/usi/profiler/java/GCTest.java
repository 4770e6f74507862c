/*
 * Starts GC on a daemon thread and checks that stdout gets exactly one start mark and one end
 * mark, each with a number.
 */
package usi.profiler.java;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class GCTest {
	
	@Test
	public void writesTheStartAndEndMarks() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Thread gc = new Thread(new GC());
			gc.setDaemon(true);
			gc.start();
			// Polls every 50 ms, giving up after 100 tries, which is 5 s.
			for (int wait = 0; wait < 100 && !printed.toString().contains("GCEnd"); wait++) {
				Thread.sleep(50);
			}
		} finally {
			System.setOut(stdout);
		}
		assertTrue(printed.toString(), printed.toString().matches("GCStart\t\\d+\nGCEnd\t\\d+\n"));
	}
}
