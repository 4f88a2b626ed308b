package com.obvario.smartcardio;

/**
 * Readable front of the ATR parser q. Every method hands on to the matching obfuscated one.
 */
final class AtrParser {

    private final aj config;
    private final q parser;

    AtrParser(aj config) {
        this.config = config;
        parser = new q(config);
    }

    void reset() {
        parser.a();
    }

    void setAtr(byte[] atr) {
        parser.a(atr);
    }

    /**
     * The data rates of the PTS parameters are worked out from the terminal's default clock.
     */
    void parseAtr() throws aq {
        parser.h().a(config.getDefaultClock());
        parser.i();
    }

    /**
     * True when TS is 0x3F, which is the value of the convention bit (0x02) in the reader's
     * parameter block.
     */
    boolean isDirectConvention() {
        return parser.b();
    }

    /**
     * TC1 (extra guard time).
     */
    int getWaitingInteger() {
        return parser.c();
    }

    /**
     * Protocol bits offered by the ATR: 1 for T=0, 2 for T=1; 0x10000 once an ATR was parsed.
     */
    int getProtocolFlags() {
        return parser.d();
    }

    int getSelectedProtocol() {
        return parser.e();
    }

    void setSelectedProtocol(int protocol) {
        parser.c(protocol);
    }

    void setClockRateIndex(int index) {
        parser.a(index);
    }

    void setBitRateIndex(int index) {
        parser.b(index);
    }

    am getTiming() {
        return parser.f();
    }

    T1Params getT1Params() {
        return parser.g();
    }

    FiDiParams getPtsParams() {
        return parser.h();
    }
}
