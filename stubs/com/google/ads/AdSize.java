/*
 * Stand-in for the AdMob SDK's banner size, an ad service that is not part of this project.
 */
package com.google.ads;

public class AdSize {

	/**
	 * Carries no size here; the SDK's BANNER is 320 by 50.
	 */
	public static final AdSize BANNER = new AdSize();
}
