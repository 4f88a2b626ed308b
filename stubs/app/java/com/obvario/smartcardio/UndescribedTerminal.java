// Stand-in: common base of the stand-ins for Bluetooth reader models whose protocols nothing in
// this project describes (Acr1255uTerminal, Acr1255uJ1V2Terminal, AmrTerminalSlotOne,
// AmrTerminalSlotTwo). Such a terminal is made by a scan of its type and listed, but every card
// operation answers with a CommandException.
package com.obvario.smartcardio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import javax.smartcardio.CardException;

abstract class UndescribedTerminal extends BluetoothReaderBase {

    private final int slot;

    UndescribedTerminal(BluetoothTerminalManager manager, BluetoothDevice device, int slot) {
        super(manager, device);
        this.slot = slot;
    }

    @Override
    final int getSlotCount() {
        return slot;
    }

    @Override
    final void connect(long timeout) throws CommandException {
        throw unsupported();
    }

    @Override
    final byte[] reset(int mode, long timeout) throws CommandException {
        throw unsupported();
    }

    @Override
    final int selectProtocol(int preferredProtocols, long timeout) throws CommandException {
        throw unsupported();
    }

    @Override
    final byte[] transmit(byte[] command, int commandOffset, int commandLength, long timeout)
            throws CommandException {
        throw unsupported();
    }

    @Override
    final byte[] control(int controlCode, byte[] command, int commandOffset, int commandLength,
            long timeout) throws CommandException {
        throw unsupported();
    }

    /**
     * There is no session to authenticate, so the key is not kept.
     */
    @Override
    final void setKey(byte[] key) {
    }

    @Override
    final int getBatteryStatus(long timeout) throws CardException {
        throw new CardException("getBatteryStatus() failed", unsupported());
    }

    @Override
    final void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
    }

    private CommandException unsupported() {
        return new CommandException("The protocol of " + getClass().getSimpleName()
                + " is not available");
    }
}
