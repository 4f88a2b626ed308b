/*
 * Package code fills these fields through the final setters, and other code reads IFSC, checksum
 * type, BWI and CWI through the T1Params getters.
 */
package com.obvario.smartcardio;

/**
 * T=1 parameters from the ATR, and the character and block waiting times derived from them.
 */
final class AtrT1Params implements T1Params
{
    private int ifsc;
    private int cwi;
    private int bwi;
    private int checksumType;
    private int characterWaitingTime;
    private int blockWaitingTime;

    /**
     * Zeroes all six fields, the two waiting times included, so no earlier value survives unless a
     * setter sets it again.
     */
    final void reset()
    {
        ifsc = 0;
        cwi = 0;
        bwi = 0;
        checksumType = 0;
        characterWaitingTime = 0;
        blockWaitingTime = 0;
    }

    /**
     * Stored as given with no range check; getIfsc returns exactly this value.
     */
    final void setIfsc(int ifsc)
    {
        this.ifsc = ifsc;
    }

    final void setCwi(int cwi)
    {
        this.cwi = cwi;
    }

    final void setBwi(int bwi)
    {
        this.bwi = bwi;
    }

    final void setChecksumType(int checksumType)
    {
        this.checksumType = checksumType;
    }

    final void setCharacterWaitingTime(int characterWaitingTime)
    {
        this.characterWaitingTime = characterWaitingTime;
    }

    final void setBlockWaitingTime(int blockWaitingTime)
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
