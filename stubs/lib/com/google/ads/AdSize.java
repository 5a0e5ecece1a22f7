// Stand-in for the old AdMob SDK (com.google.ads): the banner size; the stand-in banner fills the
// container it is put in.
package com.google.ads;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
