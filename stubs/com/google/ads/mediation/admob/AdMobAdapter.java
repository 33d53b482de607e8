// Stand-in for the Google Mobile Ads SDK, which the registry does not serve.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
