/*
 * Installs three system-tray icons for FlyBy: one files a slowness complaint, one starts profiling
 * and one stops it. Each icon acts on a right-click (popup trigger). It calls the Java FlyBy when
 * EpisodeTracker.flybyInternal is set, otherwise the matching NativeFlyBy method. Nothing is added
 * unless internal flyby is enabled or NativeFlyBy.isPresent() is true, and
 * java/awt/SystemTray.class can be found.
 */
package usi.instrumentation;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;

import usi.profiler.java.FlyBy;
import usi.profiler.java.NativeFlyBy;

public class FlyByInjection {
	
	/**
	 * Set before any icon is built, so later calls do nothing, even if the first attempt threw
	 * partway through.
	 */
	private static boolean invoked = false;
	
	public static void inject() throws AWTException  {
		if (!invoked) {
			invoked = true;
			
			// The send methods below check the same flag again and prefer the Java path whenever
			// flybyInternal is true.
			if (EpisodeTracker.flybyInternal || NativeFlyBy.isPresent())  {
				// The lookup through the system class loader lets runtimes without
				// java.awt.SystemTray skip the tray entirely.
				if (ClassLoader.getSystemResource("java/awt/SystemTray.class") != null) {
					
					SystemTray tray = SystemTray.getSystemTray();
					
					// The icons are found by the same lookup, so icons/ must be on the class path.
					Image	imageFlush = new ImageIcon(ClassLoader.getSystemResource("icons/was_slow.png")).getImage();			
					final TrayIcon trayIconFlush = new TrayIcon(imageFlush, "Complain it is slow!");

					trayIconFlush.addMouseListener(new MouseAdapter() {
						@Override
						public void mousePressed(MouseEvent ev) {
							// Which event counts as the popup trigger differs by platform, press
							// on some and release on others, so both handlers check it.
							if (ev.isPopupTrigger()) {
								send();
							}
						}
						@Override
						public void mouseReleased(MouseEvent ev) {
							if (ev.isPopupTrigger()) {
								send();
							}
						}
						
						// Captures a stack dump or native report, then shows a balloon on this
						// icon confirming the complaint.
						private void send() {
							if (EpisodeTracker.flybyInternal) 	FlyBy.dumpStack();
							else 								NativeFlyBy.captureReportNative();
							trayIconFlush.displayMessage("Thank you for filing a complaint!", "FlyBy has generated an automatic bug report. It will send it to the central repository configurated in LiLaConfiguration.ini.", TrayIcon.MessageType.NONE);
						}
					});

					Image	imageStart = new ImageIcon(ClassLoader.getSystemResource("icons/play.png")).getImage();			
					final TrayIcon trayIconStart = new TrayIcon(imageStart, "FlyBy start");
					trayIconStart.addMouseListener(new MouseAdapter() {
						@Override
						public void mousePressed(MouseEvent ev) {
							if (ev.isPopupTrigger()) {
								send();
							}
						}
						@Override
						public void mouseReleased(MouseEvent ev) {
							if (ev.isPopupTrigger()) {
								send();
							}
						}

						private void send() {
							if (EpisodeTracker.flybyInternal) 	FlyBy.start();
							else 								NativeFlyBy.startProfilingNative();
						}
					});
					
					Image imageStop = new ImageIcon(ClassLoader.getSystemResource("icons/stop.png")).getImage();			
					final TrayIcon trayIconStop = new TrayIcon(imageStop, "FlyBy stop");
					trayIconStop.addMouseListener(new MouseAdapter() {
						@Override
						public void mousePressed(MouseEvent ev) {
							if (ev.isPopupTrigger()) {
								send();
							}
						}
						@Override
						public void mouseReleased(MouseEvent ev) {
							if (ev.isPopupTrigger()) {
								send();
							}
						}
						
						private void send() {
							if (EpisodeTracker.flybyInternal) 	FlyBy.stop();
							else 								NativeFlyBy.stopProfilingNative();							
							trayIconStop.displayMessage("FlyBy stopped!", "FlyBy has generated an automatic bug report. It will send it to the central repository configurated in LiLaConfiguration.ini.", TrayIcon.MessageType.NONE);
						}
					});
					
					// An AWTException from add propagates out of inject, and invoked stays true,
					// so the install is never retried.
					tray.add(trayIconFlush);
					tray.add(trayIconStop);
					tray.add(trayIconStart);
				}
			}
		}					
	}



}
