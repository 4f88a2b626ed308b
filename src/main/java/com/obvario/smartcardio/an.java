package com.obvario.smartcardio;

/**
 * T=1 parameters from the ATR, and the character and block waiting times derived from them.
 */
final class an implements T1Params
{
    private int ifsc;
    private int cwi;
    private int bwi;
    private int checksumType;
    private int characterWaitingTime;
    private int blockWaitingTime;

    final void a()
    {
        ifsc = 0;
        cwi = 0;
        bwi = 0;
        checksumType = 0;
        characterWaitingTime = 0;
        blockWaitingTime = 0;
    }

    final void a(int ifsc)
    {
        this.ifsc = ifsc;
    }

    final void b(int cwi)
    {
        this.cwi = cwi;
    }

    final void c(int bwi)
    {
        this.bwi = bwi;
    }

    /**
     * Character waiting time integer.
     */
    final int c()
    {
        return cwi;
    }

    final void d(int checksumType)
    {
        this.checksumType = checksumType;
    }

    /**
     * Block waiting time integer.
     */
    final int d()
    {
        return bwi;
    }

    final void e(int characterWaitingTime)
    {
        this.characterWaitingTime = characterWaitingTime;
    }

    final void f(int blockWaitingTime)
    {
        this.blockWaitingTime = blockWaitingTime;
    }

    @Override
    public int getIfsc()
    {
        return ifsc;
    }

    @Override
    public int getChecksumType()
    {
        return checksumType;
    }

    @Override
    public int getBwi()
    {
        return bwi;
    }

    @Override
    public int getCwi()
    {
        return cwi;
    }
}
