package com.obvario.smartcardio;

/**
 * Debug hooks. The texts that the calls once logged were removed; the calls only mark where
 * logging and hex dumps happened.
 */
final class DebugLog {

    private DebugLog() {
    }

    static void log() {
    }

    static void dump() {
    }
}
