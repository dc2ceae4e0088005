// Stand-in for the Shopify Buy SDK's com.shopify.buy.dataprovider.BuyClientFactory.
package com.shopify.buy.dataprovider;

/**
 * Hands each call a new BuyClient.
 */
public final class BuyClientFactory {

    private BuyClientFactory() {
    }

    public static BuyClient getBuyClient(String shopDomain, String apiKey, String channelId,
                                         String applicationName) {
        return new BuyClient(shopDomain, apiKey, channelId, applicationName);
    }
}
