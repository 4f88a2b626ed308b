package com.obvario.smartcardio;

/**
 * Timeouts in milliseconds that a Bluetooth terminal uses for its steps: connecting the link and
 * the session, powering the card, selecting the protocol, exchanging APDUs and control commands.
 * Changes take effect at the next step that uses them. 0 waits without limit.
 */
public class TerminalTimeouts {

    /**
     * Default for every timeout.
     */
    public static final long DEFAULT_TIMEOUT = 10000;

    private long connectionTimeout = DEFAULT_TIMEOUT;
    private long powerTimeout = DEFAULT_TIMEOUT;
    private long protocolTimeout = DEFAULT_TIMEOUT;
    private long apduTimeout = DEFAULT_TIMEOUT;
    private long controlTimeout = DEFAULT_TIMEOUT;

    public synchronized long getConnectionTimeout() {
        return connectionTimeout;
    }

    public synchronized void setConnectionTimeout(long timeout) {
        connectionTimeout = checkTimeout(timeout);
    }

    public synchronized long getPowerTimeout() {
        return powerTimeout;
    }

    public synchronized void setPowerTimeout(long timeout) {
        powerTimeout = checkTimeout(timeout);
    }

    public synchronized long getProtocolTimeout() {
        return protocolTimeout;
    }

    public synchronized void setProtocolTimeout(long timeout) {
        protocolTimeout = checkTimeout(timeout);
    }

    public synchronized long getApduTimeout() {
        return apduTimeout;
    }

    public synchronized void setApduTimeout(long timeout) {
        apduTimeout = checkTimeout(timeout);
    }

    public synchronized long getControlTimeout() {
        return controlTimeout;
    }

    public synchronized void setControlTimeout(long timeout) {
        controlTimeout = checkTimeout(timeout);
    }

    private static long checkTimeout(long timeout) {
        if (timeout < 0) {
            throw new IllegalArgumentException("Timeout must not be negative");
        }

        return timeout;
    }
}
