/*
 * Tells whether the card in a reader is of the TCKK type. It selects the master file, then tries
 * one fixed selection command beneath it, and answers yes only if that command succeeds.
 */
package com.quarivik.aldarex.handlers;

import android.util.Log;

import com.quarivik.aldarex.android.handler.BaseSmartCardHandler;
import com.quarivik.aldarex.android.cardReader.SmartCardReader;
import com.quarivik.aldarex.android.struc.ArkResponseAPDU;
import com.quarivik.aldarex.exceptions.AldaRexException;
import com.quarivik.aldarex.exceptions.CannotPerformAPDUException;

public class TCKKHandler extends BaseSmartCardHandler {
    public static TCKKHandler newInstance() {
        return new TCKKHandler();
    }

    public boolean isCardTypeTCKK(SmartCardReader cardReader) throws AldaRexException {
        // Not inside the try block, so an error selecting the master file propagates instead of
        // producing false.
        this.selectMasterFile(cardReader);
        boolean isTckk = false;

        // Any exception from this selection, including the one thrown for a non-success status
        // word, is treated as not TCKK.
        try {
            selectDfUnderMf(cardReader);
            isTckk = true;
        }
        catch(Exception ignore) {}

        return isTckk;
    }

    private static ArkResponseAPDU selectDfUnderMf(SmartCardReader cardReader) throws AldaRexException {
        ArkResponseAPDU responseApdu = cardReader.sendAPDU(new byte[]{0, -92, 0, 0, 2, 61, 16, 0});

        if (responseApdu.isSuccessful()) {
            return responseApdu;
        } else {
            Log.e("TCKKHandler", "The response error code is " + responseApdu.getSW());
            throw new CannotPerformAPDUException("Cannot select DF under MF");
        }
    }
}
