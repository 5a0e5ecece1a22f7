package com.zalnovio.app.fragments;

/**
 * A fragment that can be shown beside another one, as on large screens.
 */
public interface IMultiPaneSupport {

	public void setMultiPaneDisplay(boolean on);

	public boolean isMultiPaneDisplay();

}
