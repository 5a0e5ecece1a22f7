package com.zalnovio.app.start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start on the example: the app shows the example's news from the backend stand-in and
 * its tabs, and the screenshot is a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void startsTheExample() throws Exception {
		File screenshot = new File(folder.getRoot(), "start.png");
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		StartRun.start(new File("example/app.json"), new File("example/content"), screenshot, new PrintStream(printed, true, "UTF-8"));

		String output = printed.toString("UTF-8");
		assertTrue(output, output.contains("  The example app starts\n"));
		assertTrue(output, output.contains("  Call us\n"));
		byte[] png = Files.readAllBytes(screenshot.toPath());
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));
	}
}
