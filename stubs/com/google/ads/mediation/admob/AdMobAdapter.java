package com.google.ads.mediation.admob;

/**
 * Stand-in for Google Mobile Ads' AdMob mediation adapter (the ad SDK needs Google's servers): the
 * project uses only the class itself, as the key of an AdRequest's network extras.
 */
public class AdMobAdapter {
}
