// Stand-in for the APDU protocol of the two-slot AMR reader model, which nothing in this
// project describes. It only ties the model's two slot terminals to their device; the terminals
// answer every card operation with a CommandException.
package com.obvario.smartcardio;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

final class BluetoothApduProtocol {

    /**
     * Scan filter. A made-up UUID: the model's real service is not described here.
     */
    static final UUID serviceUuids[] = {UUID.nameUUIDFromBytes("BluetoothApduProtocol".getBytes())};

    private final BluetoothTerminalManager manager;
    private final BluetoothDevice device;

    BluetoothApduProtocol(BluetoothTerminalManager manager, BluetoothDevice device) {
        this.manager = manager;
        this.device = device;
    }

    BluetoothTerminalManager getManager() {
        return manager;
    }

    BluetoothDevice getDevice() {
        return device;
    }
}
