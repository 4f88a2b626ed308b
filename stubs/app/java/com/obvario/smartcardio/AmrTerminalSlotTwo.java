// Stand-in for the second slot of the AMR reader model, whose protocol nothing in this project
// describes. A scan of its type makes and lists it; every card operation answers with a
// CommandException.
package com.obvario.smartcardio;

final class AmrTerminalSlotTwo extends UndescribedTerminal {

    AmrTerminalSlotTwo(BluetoothApduProtocol protocol) {
        super(protocol.getManager(), protocol.getDevice(), 1);
    }
}
