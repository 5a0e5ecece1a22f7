package com.zalnovio.app.start;

import backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start's run, under Robolectric (run by Start): the backend stand-in on loopback serves the
 * content folder; the app is launched, gets the app data through createApp, and runs until it is
 * shown and quiet; then the window's texts and the messages to the web layer are printed and the
 * window is saved as a PNG. The app's log goes to a file beside the PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartRun {

	@Test
	public void run() throws Exception {
		File appData = new File(System.getProperty("start.app"));
		File content = new File(System.getProperty("start.content"));
		File screenshot = new File(System.getProperty("start.shot"));
		File log = new File(screenshot.getAbsoluteFile().getParentFile(), "start.log");
		log.getParentFile().mkdirs();
		ShadowLog.stream = new PrintStream(new FileOutputStream(log), true);
		BackendServer backend = BackendServer.start(content);
		try {
			AppLaunch app = AppLaunch.launch();
			app.createApp(appData);
			app.settle();
			System.out.println("The window shows:");
			for (String text : app.texts()) {
				System.out.println("  " + text);
			}
			System.out.println("Messages to the web layer:");
			for (CordovaWebView.Message message : app.messages()) {
				System.out.println("  " + message);
			}
			app.screenshot(screenshot);
			System.out.println("Screenshot: " + screenshot.getPath() + " (log: " + log.getPath() + ")");
		} finally {
			backend.stop();
		}
	}
}
