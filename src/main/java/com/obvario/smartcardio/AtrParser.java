package com.obvario.smartcardio;

import java.util.Locale;

/**
 * Parses the ATR given through setAtr(byte[]) and derives timing and protocol parameters from it.
 * reset() clears all of this state between cards.
 */
final class AtrParser
{
    /**
     * Indexed by the PTS type; only the values 0 to 2 are valid.
     */
    private final static String[] PTS_TYPE_NAMES =
    {
        "PTS_TYPE_DEFAULT",
        "PTS_TYPE_OPTIMAL",
        "PTS_TYPE_USER",
    };

    /**
     * Fi values indexed by the Fl nibble of TA1. A zero entry marks an Fl value that is rejected.
     */
    private final static int[] FI_VALUES =
    {
        /* 0-6 */
        372, 372, 558, 744, 1116, 1488, 1860,
        /* 7-8 */
        0, 0,
        /* 9-15 */
        512, 768, 1024, 1536, 2048, 0, 0,
    };

    /**
     * Di values indexed by the Dl nibble. A zero entry marks a Dl value that is rejected.
     */
    private final static int[] DI_VALUES =
    {
        /* 0 */
        0,
        /* 1-7 */
        1, 2, 4, 8, 16, 32, 64,
        /* 8-9 */
        12, 20,
        /* 10-15 */
        0, 0, 0, 0, 0, 0,
    };

    private boolean directConvention;
    private int conversionFactor;
    private TerminalConfig config;

    private byte[] atr;
    private byte[] historicalBytes;

    private int fl;
    private int dl;
    private int programmingCurrent;
    private int programmingVoltage;
    private int extraGuardTime;

    private int extraGuardDelay;

    private int protocolFlags;
    private int selectedProtocol;

    private T0Timing timing;

    private AtrT1Params t1Params;

    private AtrPtsParams ptsParams;

    AtrParser(TerminalConfig config)
    {
        this.config = config;

        timing = new T0Timing();
        t1Params = new AtrT1Params();
        ptsParams = new AtrPtsParams();
    }

    /**
     * Resets every parsed field and the three parameter holders, so nothing from the previous ATR
     * carries over.
     */
    final void reset()
    {
        directConvention = false;
        conversionFactor = 0;

        atr = null;
        historicalBytes = null;

        fl = 0;
        dl = 0;
        programmingCurrent = 0;
        programmingVoltage = 0;
        extraGuardTime = 0;

        extraGuardDelay = 0;

        protocolFlags = 0;
        selectedProtocol = 0;

        timing.reset();

        t1Params.reset();

        ptsParams.reset();
    }

    /**
     * True when TS was 0x3F and false for 0x3B, which is the value of the convention bit (0x02) in
     * the reader's parameter block. It is set as soon as TS is read, even if parseAtr() throws
     * later.
     */
    final boolean isDirectConvention()
    {
        return directConvention;
    }

    final void setAtr(byte[] atr)
    {
        this.atr = atr;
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
     * TC1 (extra guard time).
     */
    final int getExtraGuardTime()
    {
        return extraGuardTime;
    }

    /**
     * Protocol bits offered by the ATR: 1 for T=0, 2 for T=1; 0x10000 once an ATR was parsed.
     */
    final int getProtocolFlags()
    {
        return protocolFlags;
    }

    final int getSelectedProtocol()
    {
        return selectedProtocol;
    }

    final void setSelectedProtocol(int selectedProtocol)
    {
        this.selectedProtocol = selectedProtocol;
    }

    final T0Timing getTiming()
    {
        return timing;
    }

    final T1Params getT1Params()
    {
        return t1Params;
    }

    final FiDiParams getPtsParams()
    {
        return ptsParams;
    }

    /**
     * Throws InvalidAtrException when the ATR is null or shorter than two bytes, or has an unknown
     * TS or a bad checksum. It also throws when the length disagrees with the interface and
     * historical bytes, or Fl/Dl is unusable. The data rates of the PTS parameters are worked out
     * from the terminal's default clock.
     */
    final void parseAtr() throws InvalidAtrException
    {
        ptsParams.setClock(config.getDefaultClock());

        int index = 0;
        byte tck = 0;
        int length = 0;

        int protocols = 0;
        int histLength = -1;

        byte[] ta = new byte[4];
        byte[] tb = new byte[4];
        byte[] tc = new byte[4];
        byte[] td = new byte[4];

        // set the default TA1 and TB1 values used for protocol parameters
        ta[0] = 0x11; // Fi = 372, Di = 1
        tb[0] = 0x25;

        // set the default TC2 value used for protocol parameter selection
        tc[1] = 0x0A; // WI = 10

        // Cleared before parsing, so a failed parse never keeps the 0x10000 flag from an earlier
        // call.
        protocolFlags = 0;

        if (atr == null)
        {
            throw new InvalidAtrException("ATR is null");
        }

        length = atr.length;
        if (length < 2)
        {
            throw new InvalidAtrException("ATR is too short (Min. length is 2)");
        }

        // TS: initial character
        if (atr[index] == 0x3B)
        {
            directConvention = false;
        }
        else if (atr[index] == 0x3F)
        {
            directConvention = true;
        }
        else
        {
            throw new InvalidAtrException(String.format(Locale.US, "Initial character %02X of ATR is invalid", atr[index]));
        }
        // length counts the bytes not yet accounted for, and whatever remains must equal the
        // historical count. For 3B 02 14 50 it starts at 4; removing TS and T0 leaves 2, matching
        // the T0 low nibble 2.
        length--;

        // TCK: check byte
        for (int i = index + 1; i <= length; i++)
        {
            // XOR of every byte after TS, TCK included, so a valid ATR yields zero. It is only
            // checked when a protocol other than T=0 is offered.
            tck ^= atr[i];
        }

        // T0: format character
        byte interface_bytes = (byte)(atr[1] & 0xF0);
        histLength = (atr[1] & 0x0F);
        length--;

        // TA(i+1), TB(i+1), TC(i+1), and TD(i+1)
        boolean isTA2Present = false;
        int numberOfProtocols = 0;
        index = 2;
        // At most four groups are read, and the loop stops at the first group without TD. Reads
        // past a truncated ATR are skipped, but the counters still advance, so truncation shows up
        // as a negative length.
        for (int i = 0; i < 4; i++)
        {
            if ((interface_bytes & 0x10) != 0)
            {
                if (i == 1)
                {
                    isTA2Present = true;
                }

                if (index < atr.length)
                {
                    ta[i] = atr[index];
                }
                index++;
                length--;
            }

            if ((interface_bytes & 0x20) != 0)
            {
                if (index < atr.length)
                {
                    tb[i] = atr[index];
                }
                index++;
                length--;
            }

            if ((interface_bytes & 0x40) != 0)
            {
                if (index < atr.length)
                {
                    tc[i] = atr[index];
                }
                index++;
                length--;
            }

            if ((interface_bytes & 0x80) != 0)
            {
                if (index < atr.length)
                {
                    interface_bytes = (byte)(atr[index] & 0xF0);
                    td[i] = (byte)(atr[index] & 0x0F);
                }
                index++;
                length--;

                // The TD low nibble is 0 to 15, so the shift stays within an int. A repeated
                // protocol is counted only once.
                if ((protocols & (1 << td[i])) == 0)
                {
                    numberOfProtocols++;
                }
                protocols |= 1 << td[i];
            }
            else
            {
                break;
            }
        }

        // TCK is only present when a protocol other than T = 0 is indicated
        if ((protocols & (~0x01)) != 0)
        {
            length--;

            if (tck != 0)
            {
                throw new InvalidAtrException("ATR checksum is invalid");
            }
        }

        // A negative length means the interface bytes ran past the end of the ATR.
        if (length < 0 || length != histLength)
        {
            throw new InvalidAtrException("ATR length is inconsistent");
        }

        // get the historical bytes
        historicalBytes = new byte[histLength];
        // The length check above guarantees that histLength bytes remain after index.
        System.arraycopy(atr, index, historicalBytes, 0, histLength);

        // TA(1): Data rate (Fl and Dl)
        fl = (ta[0] & 0xF0) >> 4;
        dl = (ta[0] & 0x0F);

        // TB(1): VPP related
        programmingCurrent = (tb[0] & 0xC0) >> 6;
        // A nonzero TB2 overrides the value taken from the low five bits of TB1. For example, low
        // bits of 5 give 50.
        if ((tb[1] & 0xFF) != 0)
        {
            programmingVoltage = tb[1] & 0xFF;
        }
        else
        {
            programmingVoltage = (tb[0] & 0x1F) * 10;
        }

        // TC(1)
        extraGuardTime = (tc[0] & 0xFF);

        // Both nibbles range from 0 to 15, so the table lookups are always in range here.
        if (FI_VALUES[fl] == 0 || DI_VALUES[dl] == 0)
        {
            throw new InvalidAtrException(String.format(Locale.US, "Fl = %02X or Dl = %02X invalid", fl, dl));
        }

        DebugLog.log();

        DebugLog.log();

        // set PTS type
        ptsParams.setPtsType(config.getPtsType());

        // set the PTS parameters if the PTS type is not default
        if (ptsParams.getBitRateAdjustment() != 0)
        {
            // use Fl of TA(1) if the PTS type is optimal
            if (ptsParams.getBitRateAdjustment() == 1)
            {
                ptsParams.setClockRateIndex(fl); // Use TA(1)
            }

            // Unlike the ATR checks, bad PTS parameters raise IllegalArgumentException rather than
            // InvalidAtrException.
            if (ptsParams.getClockRateIndex() < 0 || ptsParams.getClockRateIndex() > 15 || FI_VALUES[ptsParams.getClockRateIndex()] == 0)
            {
                throw new IllegalArgumentException(String.format(Locale.US, "Fl = %02X invalid", ptsParams.getClockRateIndex()));
            }

            do
            {
                if (ptsParams.getBitRateAdjustment() == 1)
                {
                    ptsParams.setBitRateIndex(dl); // Use TA(1)
                }
          
                if (ptsParams.getBitRateIndex() < 0 || ptsParams.getBitRateIndex() > 15 || DI_VALUES[ptsParams.getBitRateIndex()] == 0)
                {
                    throw new IllegalArgumentException(String.format(Locale.US, "Dl = %02X invalid", ptsParams.getBitRateIndex()));
                }
          
                // adjust the Fi/Di ratio in order to change the baud rate
                ptsParams.setDataRate(0);
                while (ptsParams.getBitRateIndex() > 1)
                {
                    if (FI_VALUES[ptsParams.getClockRateIndex()] != 0 && DI_VALUES[ptsParams.getBitRateIndex()] != 0)
                    {
                        int baudRate =
                            (ptsParams.getClock() * 1000 * DI_VALUES[ptsParams.getBitRateIndex()]) / FI_VALUES[ptsParams.getClockRateIndex()];
          
                        // the card has to be able to work at a lower or equal baud rate
                        // to accept the new Fi/Di ratio
                        if (baudRate <= config.getMaxDataRate())
                        {
                            ptsParams.setDataRate(baudRate);
                            break;
                        }
                    }
          
                    // try a lower di value
                    ptsParams.lowerBitRateIndex();
                }
          
                if (ptsParams.getClockRateIndex() == 1 && ptsParams.getBitRateIndex() == 1)
                {
                    // no need to change baud rate
                    ptsParams.setDataRate(config.getDataRate());
                    break;
                }
              
                // go out of the loop once a baud rate has been set
                if (ptsParams.getDataRate() != 0)
                {
                    break;
                }
                // try a lower fi value
                ptsParams.lowerClockRateIndex();
            }
            while (ptsParams.getDataRate() == 0);
        }
        else
        {
            ptsParams.setClockRateIndex(1);
            ptsParams.setBitRateIndex(1);
            ptsParams.setDataRate(config.getDataRate());
        }

        // get the clock conversion factor
        conversionFactor = (FI_VALUES[ptsParams.getClockRateIndex()] * 1000 * 1000) / (DI_VALUES[ptsParams.getBitRateIndex()] * ptsParams.getClock() * 1000);
        // Adds one even when the division is exact. Fi 372, Di 1 and a clock of 4000 give 372000000
        // / 4000000 = 93, then 94. The largest Fi, 2048, times 1000 * 1000 still fits in an int.
        conversionFactor++;

        extraGuardDelay = 0;
        // no extra guard time is defined
        if (extraGuardTime == 0)
        {
            // default value
            ptsParams.setGuardTimeMode(2);
        }
        else
        {
            if (extraGuardTime == 0xFF)
            {
                // unlimited value
                ptsParams.setGuardTimeMode(1);
            }
            else
            {
                // Only TC1 values 1 to 254 reach this line, and they are scaled by the conversion factor.
                extraGuardDelay = extraGuardTime * conversionFactor;
            }
        }

        String ptsTypeName = PTS_TYPE_NAMES[ptsParams.getBitRateAdjustment()];
        DebugLog.log();

        DebugLog.log();

        DebugLog.log();

        DebugLog.log();

        // do not adjust baud rate when the atr complies with standard
        if ((isTA2Present == false) && (numberOfProtocols > 1 || fl != 1 || dl != 1))
        {
            // Mode 5 applies when TA2 is absent and the ATR offers several protocols or Fl/Dl
            // other than 1/1. Otherwise mode 6 applies.
            config.setCardState(5);
        }
        else
        {
            config.setCardState(6);
        }

        // protocol parameters
        if (td[0] == 0x00)
        {
            // td[0] stays 0 when TD1 is absent, so such an ATR is handled as T=0.
            protocolFlags |= 1;

            // retrieve the timing information
            timing.setWaitingInteger(tc[1] & 0xFF);

            // For a Dl index from 1 to 5 the value is multiplied by powerOfTwo(Dl - 1), which ranges
            // from 1 to 16. Any other Dl index divides by it instead.
            if ((ptsParams.getBitRateIndex() > 0) && (ptsParams.getBitRateIndex() < 6))
            {
                timing.setWaitingTime(timing.getWaitingInteger() *
                    960 * conversionFactor * powerOfTwo(ptsParams.getBitRateIndex() - 1) + 1);
            }
            else
            {
                timing.setWaitingTime(timing.getWaitingInteger() *
                    960 * conversionFactor / powerOfTwo(ptsParams.getBitRateIndex() - 1) + 1);
            }

            DebugLog.log();

            DebugLog.log();

            DebugLog.log();

            DebugLog.log();
        }

        // embedded ATR T=1 bytes
        if ((protocols & 0x02) != 0)
        {
            // get the first index of TD(i)=1
            int i = 0;
            // The first loop finds the first TD equal to 1, and the second skips any that follow
            // it. i then names the group after the last consecutive TD=1, whose TA, TB and TC hold
            // the T=1 fields; reaching 4 means no such group exists.
            do
            {
                if (td[i] == 0x01)
                {
                    break;
                }
                i++;
            }
            while (i < 4);

            do
            {
                if (td[i] != 0x01)
                {
                    break;
                }
                i++;
            }
            while (i < 4);

            if (i < 4)
            {
                protocolFlags |= 2;

                // Zero fields fall back to fixed defaults.
                t1Params.setIfsc(((ta[i] & 0xFF) != 0) ? (ta[i] & 0xFF) : 0x20);

                t1Params.setCwi(((tb[i] & 0x0F) != 0) ? (tb[i] & 0x0F) : 0x0D);

                t1Params.setBwi(((tb[i] & 0xF0) >> 4) != 0 ? ((tb[i] & 0xF0) >> 4) : 0x04);

                t1Params.setChecksumType(tc[i] & 0x01);

                // With a CWI of 4, powerOfTwo gives 16, so this is (16 + 11) * conversionFactor + 1.
                t1Params.setCharacterWaitingTime((powerOfTwo(t1Params.getCwi()) + 11) * conversionFactor + 1);

                t1Params.setBlockWaitingTime(((powerOfTwo(t1Params.getBwi()) *
                    1000 * 1000 / 10) + 1) + conversionFactor * 11);

                DebugLog.log();

                DebugLog.log();

                DebugLog.log();

                DebugLog.log();
            }
            else
            {
                throw new InvalidAtrException("T=1 specific data not found");
            }
        }

        // set the selected protocol by ATR TA(2)
        if (config.getCardState() == 6)
        {
            // TA(2) is present
            if (isTA2Present)
            {
                // The low nibble of TA2 selects a single protocol bit; for example, 1 gives 0x02.
                selectedProtocol = 1 << (ta[1] & 0x0F);
            }
            else
            {
                // Without TA2, every protocol found in the ATR remains selectable.
                selectedProtocol = protocolFlags;
            }
        }

        DebugLog.log();

        // Set only after every check has passed; any exception leaves it clear.
        protocolFlags |= 0x10000;
    }

    /**
     * Returns 2 to the x for positive x and 1 otherwise; for example, powerOfTwo(3) = 8.
     */
    private static int powerOfTwo(int x)
    {
        int result = 1;
        while (x > 0)
        {
            result *= 2;
            x--;
        }
        return result;
    }
}
