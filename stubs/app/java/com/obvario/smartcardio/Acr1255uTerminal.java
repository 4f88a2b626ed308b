// Stand-in for the ACR1255U-J1 reader model, whose protocol nothing in this project describes.
// A scan of its type makes and lists it; every card operation answers with a CommandException.
package com.obvario.smartcardio;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

final class Acr1255uTerminal extends UndescribedTerminal {

    /**
     * Scan filter. A made-up UUID: the model's real service is not described here.
     */
    static final UUID SERVICE_UUIDS[] = {UUID.nameUUIDFromBytes("Acr1255uTerminal".getBytes())};

    Acr1255uTerminal(BluetoothTerminalManager manager, BluetoothDevice device) {
        super(manager, device, 0);
    }
}
