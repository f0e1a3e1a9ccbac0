package com.google.android.gms.ads.rewarded;

/**
 * Stand-in for Google Mobile Ads' RewardItem (the ad SDK needs Google's servers): the project reads
 * nothing from it.
 */
public class RewardItem {
}
