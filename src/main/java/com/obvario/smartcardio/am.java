package com.obvario.smartcardio;

/**
 * T=0 timing from the ATR: the waiting integer WI (TC2, 10 when absent) and the work waiting
 * time derived from it in clock cycles.
 */
final class am
{
    private int waitingInteger;
    private int waitingTime;

    final void a()
    {
        waitingInteger = 0;
        waitingTime = 0;
    }

    final void a(int waitingInteger)
    {
        this.waitingInteger = waitingInteger;
    }

    /**
     * Waiting integer.
     */
    final int b()
    {
        return waitingInteger;
    }

    /**
     * Work waiting time.
     */
    final void b(int waitingTime)
    {
        this.waitingTime = waitingTime;
    }

    /**
     * The waiting integer, as sent to the reader.
     */
    final int getValue()
    {
        return waitingInteger;
    }
}
