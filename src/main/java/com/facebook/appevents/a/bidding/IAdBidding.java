package com.facebook.appevents.a.bidding;

/**
 * An ad unit that takes part in the game's price auction.
 */
public interface IAdBidding {
    void bidQueryPrice();

    void notifyWin(float secondPrice);

    void notifyLoss(float secondPrice);

    void destructCallback();
}
