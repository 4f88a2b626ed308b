package com.obvario.smartcardio;

/**
 * PTS parameters worked out by the ATR parser: PTS type, Fl and Dl indices, the data rate they
 * give and the clock they are based on.
 */
final class ai implements FiDiParams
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
     * Set once adjustment was turned off; d(int) then keeps the PTS type at default.
     */
    private boolean adjustmentOff;

    /**
     * Back to Fl = Dl = 1 with no data rate. The clock and a disabled adjustment are kept.
     */
    final void a()
    {
        ptsType = 0;
        fl = 1;
        dl = 1;
        dataRate = 0;
        guardTimeMode = 0;
    }

    /**
     * PTS type.
     */
    final int b()
    {
        return ptsType;
    }

    final void d(int ptsType)
    {
        this.ptsType = adjustmentOff ? 0 : ptsType;
    }

    /**
     * Fl index.
     */
    final int c()
    {
        return fl;
    }

    final void b(int fl)
    {
        this.fl = fl;
    }

    /**
     * Dl index.
     */
    final int e()
    {
        return dl;
    }

    final void c(int dl)
    {
        this.dl = dl;
    }

    /**
     * Data rate in bit/s, 0 while none was found.
     */
    final int h()
    {
        return dataRate;
    }

    final void e(int dataRate)
    {
        this.dataRate = dataRate;
    }

    /**
     * Clock in kHz, never 0.
     */
    final int g()
    {
        return clock;
    }

    /**
     * Sets the clock in kHz; 0 or less restores the default.
     */
    final void a(int clock)
    {
        this.clock = (clock > 0) ? clock : DEFAULT_CLOCK;
    }

    /**
     * Next lower Dl index.
     */
    final void f()
    {
        dl--;
    }

    /**
     * Next lower Fl index. It does not go below 1 (Fi = 372), where the search ends.
     */
    final void d()
    {
        fl = (fl > 1) ? (fl - 1) : 1;
    }

    /**
     * Extra guard time handling from TC1: 0 use TC1, 1 TC1 was 0xFF (minimum), 2 TC1 absent.
     */
    final void f(int guardTimeMode)
    {
        this.guardTimeMode = guardTimeMode;
    }

    @Override
    public int getClockRateIndex()
    {
        return c();
    }

    @Override
    public int getBitRateIndex()
    {
        return e();
    }

    @Override
    public int getBitRateAdjustment()
    {
        return b();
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
