package com.facebook.appevents.a.adapter.admob.bidding;

import com.facebook.appevents.a.cfg.AdShowType;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

/**
 * Ids of the bid points. The first point of a type in a round is kept as that type's pool id,
 * which the plain AdMob interstitial sends with its request.
 */
public class GBidRequestIdentifierGenerator {
    private static final Map<AdShowType, String> poolIdentifiers = new EnumMap<>(AdShowType.class);

    public static String generateIdentifier(AdShowType showType, boolean reuseInPool) {
        String identifier = UUID.randomUUID().toString();
        if (reuseInPool) {
            poolIdentifiers.put(showType, identifier);
        }
        return identifier;
    }

    public static String getPoolIdentifier(AdShowType showType) {
        String identifier = poolIdentifiers.get(showType);
        return identifier == null ? "" : identifier;
    }
}
