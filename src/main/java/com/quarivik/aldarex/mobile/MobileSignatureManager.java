/*
 * Keeps one shared GatewayConfiguration for the mobile operators, which read it again on each
 * request, so a call to configure affects every later gateway request.
 */
package com.quarivik.aldarex.mobile;

public class MobileSignatureManager {
    private static MobileSignatureManager instance = new MobileSignatureManager();
    private GatewayConfiguration configuration = new GatewayConfiguration();

    public static MobileSignatureManager getInstance() {
        return instance;
    }

    public void configure(GatewayConfiguration gwConfiguration) {
        configuration = gwConfiguration;
    }

    public GatewayConfiguration getConfiguration() {
        return configuration;
    }
}
