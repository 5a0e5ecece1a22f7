package com.zalnovio.app.start;

import java.io.File;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start (README "Start"): launches the app under Robolectric with an app-data file and the
 * backend stand-in serving a content folder, prints what it shows and sends to the web layer, and
 * saves a screenshot.
 *
 * Usage: Start <app-data.json> <content-folder> [screenshot.png]
 */
public class Start {

	public static void main(String[] args) {
		// Exit code 2 marks wrong usage, kept apart from 1 for a failed run.
		if (args.length < 2 || !new File(args[0]).isFile() || !new File(args[1]).isDirectory()) {
			System.err.println("Usage: Start <app-data.json> <content-folder> [screenshot.png]");
			System.exit(2);
		}
		// Passed through system properties because JUnitCore runs StartRun with no arguments.
		System.setProperty("start.app", args[0]);
		System.setProperty("start.content", args[1]);
		// Without a third argument the screenshot is start.png in the working folder.
		System.setProperty("start.shot", args.length > 2 ? args[2] : "start.png");
		Result result = new JUnitCore().run(StartRun.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
