// Stand-in for the old AdMob SDK (com.google.ads): an ad request. The stand-in ads never fail, so
// the error code is only named.
package com.google.ads;

public class AdRequest {
	public enum ErrorCode {
		NO_FILL
	}
}
