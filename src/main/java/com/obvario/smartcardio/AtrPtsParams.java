package com.obvario.smartcardio;

/**
 * PTS parameters worked out by the ATR parser: PTS type, Fl and Dl indices, the data rate they
 * give and the clock they are based on.
 */
final class AtrPtsParams implements FiDiParams
{
    /**
     * Clock in kHz used when none was given; the parser divides by it.
     */
    private static final int DEFAULT_CLOCK = 4000;

    private int ptsType;
    private int fl;
    private int dl;
    private int dataRate;
    private int guardTimeMode;
    private int clock = DEFAULT_CLOCK;

    /**
     * Set once adjustment was turned off; setPtsType then keeps the PTS type at default.
     */
    private boolean adjustmentOff;

    /**
     * Back to Fl = Dl = 1 with no data rate. The clock and a disabled adjustment are kept.
     */
    final void reset()
    {
        ptsType = 0;
        fl = 1;
        dl = 1;
        dataRate = 0;
        guardTimeMode = 0;
    }

    final void setPtsType(int ptsType)
    {
        this.ptsType = adjustmentOff ? 0 : ptsType;
    }

    final void setClockRateIndex(int fl)
    {
        this.fl = fl;
    }

    final void setBitRateIndex(int dl)
    {
        this.dl = dl;
    }

    /**
     * Data rate in bit/s, 0 while none was found.
     */
    final int getDataRate()
    {
        return dataRate;
    }

    final void setDataRate(int dataRate)
    {
        this.dataRate = dataRate;
    }

    /**
     * Clock in kHz, never 0.
     */
    final int getClock()
    {
        return clock;
    }

    /**
     * Sets the clock in kHz; 0 or less restores the default.
     */
    final void setClock(int clock)
    {
        this.clock = (clock > 0) ? clock : DEFAULT_CLOCK;
    }

    /**
     * Next lower Dl index.
     */
    final void lowerBitRateIndex()
    {
        dl--;
    }

    /**
     * Next lower Fl index. It does not go below 1 (Fi = 372), where the search ends.
     */
    final void lowerClockRateIndex()
    {
        fl = (fl > 1) ? (fl - 1) : 1;
    }

    /**
     * Extra guard time handling from TC1: 0 use TC1, 1 TC1 was 0xFF (minimum), 2 TC1 absent.
     */
    final void setGuardTimeMode(int guardTimeMode)
    {
        this.guardTimeMode = guardTimeMode;
    }

    @Override
    public int getClockRateIndex()
    {
        return fl;
    }

    @Override
    public int getBitRateIndex()
    {
        return dl;
    }

    @Override
    public int getBitRateAdjustment()
    {
        return ptsType;
    }

    @Override
    public void setBitRateAdjustment(int adjustment)
    {
        if ((adjustment < 0) || (adjustment > 2))
        {
            throw new IllegalArgumentException("Invalid bit rate adjustment: " + adjustment);
        }

        adjustmentOff = (adjustment == 0);
        ptsType = adjustment;
    }
}
