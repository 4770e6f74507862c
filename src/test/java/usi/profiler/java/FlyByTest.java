/*
 * Runs FlyBy on its own thread and checks the report that dumpStack prints on stdout. It then
 * points FlyBy at a file with shutdownFlag set and reads back the length-prefixed QuickLZ blocks.
 * The kill flag and the file handler are static, so each test sets them and clears what the next
 * test needs.
 */
package usi.profiler.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import usi.instrumentation.EpisodeTracker;
import usi.instrumentation.Profiler;

public class FlyByTest {
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	@Test
	public void samplesThreadsThenReportsThemOnStdout() throws Exception {
		// Samples every 5 ms instead of the default 100, so 300 ms yields many samples.
		EpisodeTracker.delayMs = 5;
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Thread sampler = new Thread(new FlyBy());
			sampler.setDaemon(true);
			sampler.start();
			Thread.sleep(300);
			// The sampler stops first, so that the ring is left empty for the other test.
			EpisodeTracker.killProfilers = true;
			sampler.join();
			FlyBy.dumpStack();
		} finally {
			System.setOut(stdout);
		}
		String report = printed.toString();
		assertTrue(report, report.startsWith("$\t#\tnumberOfThreads\t"));
		// Each marker starts one kind of record line; Thread.sleep is expected in the sampler's
		// own stack.
		for (String record : new String[] { "\nREPORT STARTS\t", "\n#\t", "\n@\t", "\n%\tsleep\tLjava/lang/Thread;\n",
				"\n&\tfalse\n", "\n!\t", "\nREPORT ENDS\n" }) {
			assertTrue(record, report.contains(record));
		}
	}
	
	@Test
	public void writesLengthPrefixedBlocksToItsFile() throws Exception {
		File file = folder.newFile();
		// A non-null handler sends dumpStack's output to this file instead of stdout.
		Profiler.outputTraceFlybySamplingFileHandler = new FileOutputStream(file);
		// Every line is its own block once shutdownFlag is set.
		EpisodeTracker.shutdownFlag = true;
		try {
			FlyBy.dumpStack();
		} finally {
			Profiler.outputTraceFlybySamplingFileHandler.close();
			Profiler.outputTraceFlybySamplingFileHandler = null;
			EpisodeTracker.shutdownFlag = false;
		}
		DataInputStream blocks = new DataInputStream(new FileInputStream(file));
		int count = 0;
		byte[] block = null;
		while (blocks.available() > 0) {
			// Each block is preceded by its big-endian length, as DataInputStream reads it.
			block = new byte[blocks.readInt()];
			blocks.readFully(block);
			// Bytes 1 to 4 of the QuickLZ header hold the block's own size, little-endian.
			assertEquals(block.length, littleEndian(block, 1));
			count++;
		}
		blocks.close();
		// With the ring empty, the report gives two lines, so two blocks.
		assertEquals(2, count);
		// The last block is "REPORT ENDS\n", stored as it is.
		assertEquals("REPORT ENDS\n".length(), littleEndian(block, 5));
		// 12 bytes give matchEnd 2, so no match; compressed, they would take 9+4+12 = 25 bytes
		// against 21 stored, so the block is stored and the text follows the 9-byte header.
		assertEquals("REPORT ENDS\n", new String(block, 9, block.length - 9));
	}
	
	private static int littleEndian(byte[] block, int at) {
		// & 0xff undoes sign extension before each byte is shifted into place.
		return (block[at] & 0xff) | (block[at + 1] & 0xff) << 8 | (block[at + 2] & 0xff) << 16 | (block[at + 3] & 0xff) << 24;
	}
}
