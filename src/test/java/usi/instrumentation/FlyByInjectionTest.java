/*
 * Checks that inject puts up three tray icons, and that a right-button press on the Java FlyBy
 * icons prints a report. The test captures stdout around each press, and shows that a second
 * inject adds no icons.
 */
package usi.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.awt.Label;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class FlyByInjectionTest {
	
	/** Presses the right button on the icon with this tooltip and returns what that printed. */
	static String press(String tooltip) {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush, so each println lands in the buffer before System.out is put back.
		System.setOut(new PrintStream(printed, true));
		try {
			for (TrayIcon icon : SystemTray.getSystemTray().getTrayIcons()) {
				if (icon.getToolTip().equals(tooltip)) {
					for (MouseListener listener : icon.getMouseListeners()) {
						// Calls the listeners directly with a right-button, popup-trigger press,
						// so the report is printed on this thread before press returns.
						listener.mousePressed(new MouseEvent(new Label(), MouseEvent.MOUSE_PRESSED,
								System.currentTimeMillis(), 0, 0, 0, 1, true, MouseEvent.BUTTON3));
					}
				}
			}
		} finally {
			System.setOut(stdout);
		}
		return printed.toString();
	}
	
	@Test
	public void theTrayIconsDriveTheJavaFlyBy() throws Exception {
		// .ci/run starts a desktop with a tray; without one, there is nothing to test.
		assumeTrue(System.getenv("DISPLAY") != null);
		InputParser.parseInput("/javaFlyby");
		FlyByInjection.inject();
		assertEquals(3, SystemTray.getSystemTray().getTrayIcons().length);
		
		String report = press("Complain it is slow!");
		// The third field of the header is false for a plain complaint.
		assertTrue(report, report.matches("REPORT STARTS\t\\d+\tfalse\n(.*\n)*REPORT ENDS\n"));
		report = press("FlyBy stop");
		// Stopping FlyBy sets it to true.
		assertTrue(report, report.matches("REPORT STARTS\t\\d+\ttrue\n(.*\n)*REPORT ENDS\n"));
		
		// Injecting again must not add a second set of icons.
		FlyByInjection.inject();
		assertEquals(3, SystemTray.getSystemTray().getTrayIcons().length);
	}
}
