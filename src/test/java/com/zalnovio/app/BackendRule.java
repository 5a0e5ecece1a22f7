package com.zalnovio.app;

import java.io.File;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import backend.BackendServer;

/**
 * Runs the backend stand-in for each test, serving a content folder of the test's own.
 */
public class BackendRule extends ExternalResource {

	private final TemporaryFolder mFolder = new TemporaryFolder();
	private BackendServer mServer;

	@Override
	protected void before() throws Throwable {
		mFolder.create();
		mServer = BackendServer.start(mFolder.getRoot());
	}

	@Override
	protected void after() {
		// A test may already have called stop(); the null check below makes this second call do
		// nothing.
		stop();
		mFolder.delete();
	}

	/** The folder that the backend serves. */
	public File content() {
		return mFolder.getRoot();
	}

	public BackendServer server() {
		return mServer;
	}

	/** Stops the backend before the test ends, as an unreachable one. */
	public void stop() {
		if (mServer != null) {
			mServer.stop();
			// Null marks the server as stopped, so server() returns null from here on and a later
			// stop() is a no-op.
			mServer = null;
		}
	}
}
