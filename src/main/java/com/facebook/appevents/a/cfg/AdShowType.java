/*
 * Looks up ad kinds by either number, scanning values() in declaration order and falling back to
 * Unknown.
 */
package com.facebook.appevents.a.cfg;

/**
 * The kinds of ad. getType() is the game's number for a kind, getGbType() the bid server's
 * ad_type.
 */
public enum AdShowType {
    Unknown(-1, -1, "Unknown"),
    BANNER(1, 1, "Banner"),
    INTERSTITIAL(2, 3, "Interstitial"),
    VIDEO(3, 4, "Video");

    private final int type;
    private final int gbType;
    private final String name;

    AdShowType(int type, int gbType, String name) {
        this.type = type;
        this.gbType = gbType;
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public int getGbType() {
        return gbType;
    }

    public String getName() {
        return name;
    }

    /**
     * getByInteger(3) gives VIDEO while getByGbType(3) gives INTERSTITIAL; -1 matches Unknown
     * itself, and a number such as 5 also returns Unknown.
     */
    public static AdShowType getByInteger(int type) {
        for (AdShowType showType : values()) {
            if (showType.type == type) {
                return showType;
            }
        }
        return Unknown;
    }

    /**
     * A gbType of 2 matches no kind and returns Unknown.
     */
    public static AdShowType getByGbType(int gbType) {
        for (AdShowType showType : values()) {
            if (showType.gbType == gbType) {
                return showType;
            }
        }
        return Unknown;
    }
}
