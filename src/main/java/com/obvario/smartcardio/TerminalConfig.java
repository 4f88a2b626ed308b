package com.obvario.smartcardio;

/**
 * Terminal configuration shared by a terminal and its ATR parser. The card state follows the
 * PC/SC numbering: 0 unknown, 1 absent, 2 present, 5 negotiable, 6 specific (protocol chosen).
 * Callers synchronize on this object when they read and change the card state together.
 */
final class TerminalConfig
{
    private int protocols;
    private int cardState;
    private int ptsType;
    private int defaultClock;
    private int maxClock;
    private int dataRate;
    private int maxDataRate;
    private int maxIfsd;

    /**
     * PTS type: 0 default, 1 optimal, 2 user.
     */
    final int getPtsType()
    {
        return ptsType;
    }

    /**
     * Default data rate in bit/s.
     */
    final int getDataRate()
    {
        return dataRate;
    }

    /**
     * Maximum data rate in bit/s.
     */
    final int getMaxDataRate()
    {
        return maxDataRate;
    }

    /**
     * Protocol bits the terminal supports: 1 for T=0, 2 for T=1.
     */
    final int getProtocols()
    {
        return protocols;
    }

    final void setProtocols(int protocols)
    {
        this.protocols = protocols;
    }

    final int getCardState()
    {
        return cardState;
    }

    final void setCardState(int cardState)
    {
        this.cardState = cardState;
    }

    /**
     * Default clock in kHz.
     */
    final int getDefaultClock()
    {
        return defaultClock;
    }

    final void setDefaultClock(int defaultClock)
    {
        this.defaultClock = defaultClock;
    }

    /**
     * Maximum clock in kHz.
     */
    final void setMaxClock(int maxClock)
    {
        this.maxClock = maxClock;
    }

    final void setDataRate(int dataRate)
    {
        this.dataRate = dataRate;
    }

    final void setMaxDataRate(int maxDataRate)
    {
        this.maxDataRate = maxDataRate;
    }

    /**
     * Largest information field the terminal accepts from the card.
     */
    final void setMaxIfsd(int maxIfsd)
    {
        this.maxIfsd = maxIfsd;
    }
}
