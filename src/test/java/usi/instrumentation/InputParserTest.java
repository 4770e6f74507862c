/*
 * Drives InputParser.parseInput with option strings and checks the static fields of Settings and
 * EpisodeTracker it sets. Because those fields are static, every call builds on what earlier calls
 * left. The tests rely on this for ALL, for the collision check and for the reopened trace files.
 */
package usi.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InputParserTest {
	
	// Kept for the whole class: a later /javaFlyby opens its file in the last trace directory.
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	
	@Test
	public void valuesAndFlagsLandInSettingsAndEpisodeTracker() throws Exception {
		// /text=a=b splits only at the first '=', so a=b stays whole.
		InputParser.parseInput("/filterThreshold=5 /flybyDelay=7 /flybyBufferSize=9 /samplingMaxStackDepth=12"
				+ " /text=a=b /excludeDecisionCache /uploadParentship /javaWriter");
		assertEquals(5L, EpisodeTracker.filterThreshold);
		assertEquals(7, EpisodeTracker.delayMs);
		// /flybyDelay lands both in EpisodeTracker.delayMs and in Settings.flybyDelay.
		assertEquals(7, Settings.flybyDelay);
		assertEquals(9, EpisodeTracker.bufferSize);
		assertEquals(12, EpisodeTracker.stackDepth);
		assertEquals("a=b", Settings.text);
		assertFalse(Settings.decisionCache);
		assertTrue(Settings.uploadParentship);
		// A flag option puts true in Settings and 1L in EpisodeTracker.
		assertEquals(1L, EpisodeTracker.uploadParentship);
		assertTrue(EpisodeTracker.writerInternal);
		
		InputParser.parseInput("/samplingMaxStackDepth=ALL");
		// ALL keeps the 12 left by the call before.
		assertEquals(12, EpisodeTracker.stackDepth);
		try {
			// The NumberFormatException leaves parseInput unwrapped.
			InputParser.parseInput("/flybyDelay=soon");
			fail("a value that is no number is taken");
		} catch (NumberFormatException expected) {
		}
	}
	
	@Test
	public void outputTraceDirectoryOpensTheFilesInEitherOrder() throws Exception {
		File before = folder.newFolder("before");
		// The flags come before the directory here, and after it at 386, so the files open in
		// either order.
		InputParser.parseInput("/javaFlyby /javaGC /javaSampling /outputTraceDirectory=" + before);
		assertTraceFiles(before);
		assertEquals(Settings.dateandtime + ".lilatrc", EpisodeTracker.outputLiLaTrace);
		// A directory given without a trailing '/' gets one.
		assertEquals(before + "/", EpisodeTracker.outputTraceDirectory);
		
		// Cleared so the second call must set the flags again from its own options.
		EpisodeTracker.flybyInternal = EpisodeTracker.GCInternal = EpisodeTracker.samplingInternal = false;
		File after = folder.newFolder("after");
		InputParser.parseInput("/outputTraceDirectory=" + after + "/ /javaFlyby /javaGC /javaSampling");
		assertTraceFiles(after);
	}
	
	private static void assertTraceFiles(File directory) {
		// The side files take the trace's name less its last 10 characters.
		String base = Settings.dateandtime.substring(0, Settings.dateandtime.length() - 2);
		for (String name : new String[] { Settings.dateandtime + ".lilatrc", base + "samplingOutput.txt",
				base + "flybySamplingOutput.txt", base + "GCOutput.txt" }) {
			assertTrue(name, new File(directory, name).isFile());
		}
	}
	
	@Test
	public void anUnknownFirstOptionIsAtPositionOne() throws Exception {
		try {
			// Only the case differs from /javaFlyby, and the first argument counts as number 1.
			InputParser.parseInput("/javaFlyBy /javaGC");
			fail("an unknown option is taken");
		} catch (InvalidInputArgument expected) {
			assertEquals("argument number 1 is not an option; /help lists them", expected.getMessage());
		}
	}
	
	@Test
	public void theConfigurationFileReplacesTheArguments() throws Exception {
		EpisodeTracker.flybyInternal = EpisodeTracker.GCInternal = false;
		// The root's LiLaConfiguration-4.txt gives /javaFlyby and /javaGC; the unknown option is ignored.
		InputParser.parseInput("/useLiLaConfigurationFile /noSuchOption");
		assertTrue(EpisodeTracker.flybyInternal);
		assertTrue(EpisodeTracker.GCInternal);
	}
	
	@Test
	public void theClassCacheCollidesWithListingOrInstrumentingClasses() throws Exception {
		InputParser.parseInput("/classCache=classes.cache");
		assertFalse(InputParser.hasInputCollisions());
		InputParser.parseInput("/instrumentClassesOnPath=lib");
		// The class cache from the call before is still set, so listing classes on a path now
		// collides with it.
		assertTrue(InputParser.hasInputCollisions());
	}
}
