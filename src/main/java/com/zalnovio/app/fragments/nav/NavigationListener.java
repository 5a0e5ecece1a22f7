package com.zalnovio.app.fragments.nav;

/**
 * Told by the navigation views when the user picks a page and when the navigation itself is shown again.
 */
public interface NavigationListener {

	public boolean onPageClicked(int position);

	public void onNavigationPageDisplay();

}
