package org.zaldeno.trdrivesample.util;

/**
 * Package names of the store apps, by the market id of PremiumSkus.getMarketId().
 */
public class MarketPackages {

    public static String getMarketPackageName(int marketId) {
        switch (marketId) {
            case 1:
                return "com.ada.market";
            case 2:
                return "com.farsitel.bazaar";
            case 4:
                return "ir.mservices.market";
            case 5:
                return "ir.tgbs.android.iranapp";
            default:
                return null;
        }
    }
}
