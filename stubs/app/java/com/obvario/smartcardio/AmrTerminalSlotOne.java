// Stand-in for the first slot of the AMR reader model, whose protocol nothing in this project
// describes. A scan of its type makes and lists it; every card operation answers with a
// CommandException.
package com.obvario.smartcardio;

final class AmrTerminalSlotOne extends UndescribedTerminal {

    AmrTerminalSlotOne(BluetoothApduProtocol protocol) {
        super(protocol.getManager(), protocol.getDevice(), 0);
    }
}
