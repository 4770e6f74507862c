/*
 * With only /javaGC given, checks that the three tray icons call the native FlyBy. The test
 * expects each press to print the line that the loaded library writes for that call.
 */
package usi.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.awt.SystemTray;

import org.junit.Test;

import usi.profiler.java.NativeFlyBy;

public class NativeFlyByInjectionTest {
	
	@Test
	public void withoutTheJavaFlyByTheTrayIconsDriveTheNativeOne() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null);
		// The build puts the stand-in library into target/, which surefire puts on java.library.path.
		assertTrue(NativeFlyBy.isPresent());
		// No /javaFlyby, so inject wires the icons to NativeFlyBy.
		InputParser.parseInput("/javaGC");
		FlyByInjection.inject();
		assertEquals(3, SystemTray.getSystemTray().getTrayIcons().length);
		
		assertEquals("NativeFlyBy: capture report\n", FlyByInjectionTest.press("Complain it is slow!"));
		assertEquals("NativeFlyBy: start profiling\n", FlyByInjectionTest.press("FlyBy start"));
		assertEquals("NativeFlyBy: stop profiling\n", FlyByInjectionTest.press("FlyBy stop"));
	}
}
