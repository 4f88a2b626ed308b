package com.obvario.smartcardio;

/**
 * T=0 timing from the ATR: the waiting integer WI (TC2, 10 when absent) and the work waiting
 * time derived from it in clock cycles.
 */
final class T0Timing
{
    private int waitingInteger;
    private int waitingTime;

    final void reset()
    {
        waitingInteger = 0;
        waitingTime = 0;
    }

    final void setWaitingInteger(int waitingInteger)
    {
        this.waitingInteger = waitingInteger;
    }

    /**
     * Work waiting time.
     */
    final void setWaitingTime(int waitingTime)
    {
        this.waitingTime = waitingTime;
    }

    /**
     * The waiting integer, as sent to the reader.
     */
    final int getWaitingInteger()
    {
        return waitingInteger;
    }
}
