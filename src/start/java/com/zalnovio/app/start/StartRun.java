package com.zalnovio.app.start;

import backend.BackendServer;
import graph.GraphServer;
import twitterapi.TwitterApiServer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start's run under Robolectric (run by Start): the backend stand-in on loopback serves the
 * content folder (and the Graph / Twitter API stand-ins do when it holds graph.json / twitter.json).
 * The app is launched and gets the app data through createApp; the web layer answers the page-data
 * requests of the pages in the folder's pages.json. When the app is shown and quiet, the activities
 * of the app that it started are opened, the windows' texts and the messages to the web layer are
 * printed and the top window is saved as a PNG. The app's
 * log goes to start.log beside the PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartRun {

	@Test
	public void run() throws Exception {
		// The properties come from Start.main; run alone, they are null and new File throws.
		start(new File(System.getProperty("start.app")), new File(System.getProperty("start.content")),
				new File(System.getProperty("start.shot")), System.out);
	}

	static void start(File appData, File content, File screenshot, PrintStream out) throws Exception {
		File log = new File(screenshot.getAbsoluteFile().getParentFile(), "start.log");
		// Uses the absolute path so a bare file name still has a parent folder for the log.
		log.getParentFile().mkdirs();
		// Autoflush keeps the log complete even when the run fails part way.
		ShadowLog.stream = new PrintStream(new FileOutputStream(log), true);
		BackendServer backend = BackendServer.start(content);
		GraphServer graph = null;
		TwitterApiServer twitter = null;
		try {
			if (new File(content, "graph.json").isFile()) {
				graph = GraphServer.start(content);
				// Set before the launch, together with the Twitter redirect, so the app never sees
				// the default endpoints.
				System.setProperty(GraphServer.GRAPH_URL_SETTING, graph.getBaseUrl());
			}
			if (new File(content, "twitter.json").isFile()) {
				twitter = TwitterApiServer.start(content);
				twitter.pointTwitter4jHere();
			}
			AppLaunch app = AppLaunch.launch();
			File pages = new File(content, "pages.json");
			if (pages.isFile()) {
				// Armed before createApp, so page requests sent while the app is created are
				// answered at once.
				app.answerPageRequests(new JSONObject(new String(Files.readAllBytes(pages.toPath()), StandardCharsets.UTF_8)));
			}
			app.createApp(appData);
			app.settle();
			// As Android would: the app's own activities that it started open over the window (a map,
			// the internal browser, the gallery); what goes to other apps (dialer, browser) is named.
			Activity top = app.activity();
			Intent started;
			// Each started intent is taken once; activities opened here can start more, which the
			// same loop then handles.
			while ((started = shadowOf(top.getApplication()).getNextStartedActivity()) != null) {
				// An intent with no component, or another package's, isn't opened and is only
				// printed.
				if (started.getComponent() != null && top.getPackageName().equals(started.getComponent().getPackageName())) {
					top = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
					app.settle();
					out.println("Opened in the app: " + top.getClass().getSimpleName());
				} else {
					out.println("Handed to another app: " + started);
				}
			}
			out.println("The window shows:");
			for (String text : app.texts()) {
				out.println("  " + text);
			}
			out.println("Messages to the web layer:");
			for (CordovaWebView.Message message : app.messages()) {
				out.println("  " + message);
			}
			// The screenshot is of the last activity opened, not always the launcher's.
			AppLaunch.screenshot(top, screenshot);
			out.println("Screenshot: " + screenshot.getPath() + " (log: " + log.getPath() + ")");
		} finally {
			// The servers are stopped even when the run fails.
			backend.stop();
			if (graph != null) {
				graph.stop();
			}
			if (twitter != null) {
				twitter.stop();
			}
		}
	}
}
