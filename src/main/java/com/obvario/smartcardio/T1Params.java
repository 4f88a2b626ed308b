package com.obvario.smartcardio;

/**
 * The T=1 fields of an ATR, as sent to the reader.
 */
interface T1Params {

    /**
     * Information field size of the card (TA of the T=1 group, 0x20 when absent).
     */
    int getIfsc();

    /**
     * Error detection code: 0 for LRC, 1 for CRC (bit 1 of TC of the T=1 group).
     */
    int getChecksumType();

    /**
     * Block waiting time integer (high nibble of TB of the T=1 group, 4 when absent).
     */
    int getBwi();

    /**
     * Character waiting time integer (low nibble of TB of the T=1 group, 13 when absent).
     */
    int getCwi();
}
