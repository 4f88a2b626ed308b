/*
 * Holds the mobile signature gateway address and a proxy flag. The address starts as null, and a
 * gateway request made before it is set fails inside postGatewayRequest and is wrapped there.
 */
package com.quarivik.aldarex.mobile;

public class GatewayConfiguration {
    private String gatewayAddress = null;
    private boolean proxy = false;

    public GatewayConfiguration() {
    }

    public String getGatewayAddress() {
        return gatewayAddress;
    }

    public void setGatewayAddress(String address) {
        gatewayAddress = address;
    }

    public void setIsProxy(boolean isProxy) {
        proxy = isProxy;
    }

    public boolean isProxy() {
        return this.proxy;
    }
}
