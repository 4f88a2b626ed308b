package com.obvario.smartcardio;

/**
 * The clock rate (Fl) and bit rate (Dl) indices chosen for a card, as sent to the reader.
 */
interface FiDiParams {

    /**
     * The Fl index, 0 to 15.
     */
    int getClockRateIndex();

    /**
     * The Dl index, 0 to 15.
     */
    int getBitRateIndex();

    /**
     * How the indices are chosen: 0 keeps the default Fl = Dl = 1, 1 takes them from TA1, 2 uses
     * indices the user set. Any value other than 0 means the bit rate may be adjusted.
     */
    int getBitRateAdjustment();

    /**
     * Setting 0 turns adjustment off for this terminal, also for ATRs parsed later, so the next
     * power on falls back to Fl = Dl = 1.
     */
    void setBitRateAdjustment(int adjustment);
}
