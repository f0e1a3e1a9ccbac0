package com.google.android.gms.ads.rewarded;

/**
 * Stand-in for Google Mobile Ads' OnUserEarnedRewardListener (the ad SDK needs Google's servers).
 */
public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
