package com.amazon.clouddrive.device.client;

/**
 * Stand-in for the device SDK: one version of the terms of use of a marketplace.
 */
public class TermsOfUse {
    private final String version;
    private final String url;
    private final String marketplaceId;

    public TermsOfUse(String version, String url, String marketplaceId) {
        this.version = version;
        this.url = url;
        this.marketplaceId = marketplaceId;
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getMarketplaceId() {
        return marketplaceId;
    }
}
