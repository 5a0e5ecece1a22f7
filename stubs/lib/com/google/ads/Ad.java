// Stand-in for the old AdMob SDK (com.google.ads), which is not rebuilt: an ad that can be loaded
// and reports to one listener.
package com.google.ads;

public interface Ad {
	public void loadAd(AdRequest request);
	public void setAdListener(AdListener listener);
}
