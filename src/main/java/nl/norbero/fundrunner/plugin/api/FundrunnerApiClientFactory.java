/*
 * Hands out a lazily created FundrunnerApiClient from its own static field, so this factory and
 * FundrunnerApiClient.getInstance each build their own client.
 */
package nl.norbero.fundrunner.plugin.api;

import nl.jalnedex.core.BaseApplication;

public class FundrunnerApiClientFactory {
    private static FundrunnerApiClient instance = null;

    protected FundrunnerApiClientFactory() {
    }

    public static FundrunnerApiClient getApiClient(BaseApplication app) {
        if (instance == null) {
            instance = new FundrunnerApiClient(app);
            return instance;
        } else {
            return instance;
        }
    }
}
