/*
 * Shared card commands for smart card handlers. selectMasterFile selects the card's root file
 * through a SmartCardReader and returns the response only when the command succeeds.
 */
package com.quarivik.aldarex.android.handler;

import android.util.Log;

import com.quarivik.aldarex.android.cardReader.SmartCardReader;
import com.quarivik.aldarex.android.struc.ArkResponseAPDU;
import com.quarivik.aldarex.exceptions.AldaRexException;
import com.quarivik.aldarex.exceptions.CannotPerformAPDUException;

public abstract class BaseSmartCardHandler {

    protected static ArkResponseAPDU selectMasterFile(SmartCardReader smartCardReader) throws AldaRexException {
        // SELECT FILE 3F00 (MF)
        ArkResponseAPDU responseAPDU = smartCardReader.sendAPDU(new byte[]{0, -92, 0, 0, 2, 63, 0, 0});
        // A null response and a failing status word both end in the same exception, so callers
        // cannot tell them apart by type.
        if (responseAPDU != null) {
            if (!responseAPDU.isSuccessful()) {
                Log.e("BaseSmartCardHandler", "The response error code is " + responseAPDU.getSW());
                throw new CannotPerformAPDUException("Cannot select MF");
            }
        } else {
            Log.e("BaseSmartCardHandler", "There is no response from smartcard reader");
            throw new CannotPerformAPDUException("Cannot select MF");
        }

        return responseAPDU;
    }
}
