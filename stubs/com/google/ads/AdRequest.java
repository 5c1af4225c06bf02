/*
 * Stand-in for the AdMob SDK's ad request, an ad service that is not part of this project.
 */
package com.google.ads;

public class AdRequest {
}
