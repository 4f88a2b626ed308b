package com.obvario.smartcardio;

import java.util.Locale;

/**
 * Parses the ATR given through a(byte[]) and derives timing and protocol parameters from it. a()
 * clears all of this state between cards.
 */
final class q
{
    /**
     * Indexed by s.b(); only the values 0 to 2 are valid.
     */
    private final static String[] a =
    {
        "PTS_TYPE_DEFAULT",
        "PTS_TYPE_OPTIMAL",
        "PTS_TYPE_USER",
    };

    /**
     * Fi values indexed by the Fl nibble of TA1. A zero entry marks an Fl value that is rejected.
     */
    private final static int[] b =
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
    private final static int[] c =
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

    private boolean e;
    private int f;
    private aj d;

    private byte[] g;
    private byte[] h;

    private int i;
    private int j;
    private int k;
    private int l;
    private int m;

    private int n;

    private int o;
    private int p;

    private am q;

    private an r;

    private ai s;

    q(aj d)
    {
        this.d = d;

        q = new am();
        r = new an();
        s = new ai();
    }

    /**
     * Resets every parsed field and the three parameter holders, so nothing from the previous ATR
     * carries over.
     */
    final void a()
    {
        e = false;
        f = 0;

        g = null;
        h = null;

        i = 0;
        j = 0;
        k = 0;
        l = 0;
        m = 0;

        n = 0;

        o = 0;
        p = 0;

        q.a();

        r.a();

        s.a();
    }

    /**
     * True when TS was 0x3F and false for 0x3B. It is set as soon as TS is read, even if i()
     * throws later.
     */
    final boolean b()
    {
        return e;
    }

    final void a(byte[] g)
    {
        this.g = g;
    }

    final void a(int i)
    {
        this.i = i;
    }

    final void b(int j)
    {
        this.j = j;
    }

    final int c()
    {
        return m;
    }

    final int d()
    {
        return o;
    }

    final int e()
    {
        return p;
    }

    final void c(int p)
    {
        this.p = p;
    }

    final am f()
    {
        return q;
    }

    final an g()
    {
        return r;
    }

    final ai h()
    {
        return s;
    }

    /**
     * Throws aq when the ATR is null or shorter than two bytes, or has an unknown TS or a bad
     * checksum. It also throws when the length disagrees with the interface and historical bytes,
     * or Fl/Dl is unusable.
     */
    final void i() throws aq
    {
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
        o = 0;

        if (g == null)
        {
            throw new aq("ATR is null");
        }

        length = g.length;
        if (length < 2)
        {
            throw new aq("ATR is too short (Min. length is 2)");
        }

        // TS: initial character
        if (g[index] == 0x3B)
        {
            e = false;
        }
        else if (g[index] == 0x3F)
        {
            e = true;
        }
        else
        {
            throw new aq(String.format(Locale.US, "Initial character %02X of ATR is invalid", g[index]));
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
            tck ^= g[i];
        }

        // T0: format character
        byte interface_bytes = (byte)(g[1] & 0xF0);
        histLength = (g[1] & 0x0F);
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

                if (index < g.length)
                {
                    ta[i] = g[index];
                }
                index++;
                length--;
            }

            if ((interface_bytes & 0x20) != 0)
            {
                if (index < g.length)
                {
                    tb[i] = g[index];
                }
                index++;
                length--;
            }

            if ((interface_bytes & 0x40) != 0)
            {
                if (index < g.length)
                {
                    tc[i] = g[index];
                }
                index++;
                length--;
            }

            if ((interface_bytes & 0x80) != 0)
            {
                if (index < g.length)
                {
                    interface_bytes = (byte)(g[index] & 0xF0);
                    td[i] = (byte)(g[index] & 0x0F);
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
                throw new aq("ATR checksum is invalid");
            }
        }

        // A negative length means the interface bytes ran past the end of the ATR.
        if (length < 0 || length != histLength)
        {
            throw new aq("ATR length is inconsistent");
        }

        // get the historical bytes
        h = new byte[histLength];
        // The length check above guarantees that histLength bytes remain after index.
        System.arraycopy(g, index, h, 0, histLength);

        // TA(1): Data rate (Fl and Dl)
        this.i = (ta[0] & 0xF0) >> 4;
        j = (ta[0] & 0x0F);

        // TB(1): VPP related
        k = (tb[0] & 0xC0) >> 6;
        // A nonzero TB2 overrides the value taken from the low five bits of TB1. For example, low
        // bits of 5 give 50.
        if ((tb[1] & 0xFF) != 0)
        {
            l = tb[1] & 0xFF;
        }
        else
        {
            l = (tb[0] & 0x1F) * 10;
        }

        // TC(1)
        m = (tc[0] & 0xFF);

        // Both nibbles range from 0 to 15, so the table lookups are always in range here.
        if (b[this.i] == 0 || c[j] == 0)
        {
            throw new aq(String.format(Locale.US, "Fl = %02X or Dl = %02X invalid", this.i, j));
        }

        x.a();

        x.a();

        // set PTS type
        s.d(d.c());

        // set the PTS parameters if the PTS type is not default
        if (s.b() != 0)
        {
            // use Fl of TA(1) if the PTS type is optimal
            if (s.b() == 1)
            {
                s.b(this.i); // Use TA(1)
            }

            // Unlike the ATR checks, bad PTS parameters raise IllegalArgumentException rather than
            // aq.
            if (s.c() < 0 || s.c() > 15 || b[s.c()] == 0)
            {
                throw new IllegalArgumentException(String.format(Locale.US, "Fl = %02X invalid", s.c()));
            }

            do
            {
                if (s.b() == 1)
                {
                    s.c(j); // Use TA(1)
                }
          
                if (s.e() < 0 || s.e() > 15 || c[s.e()] == 0)
                {
                    throw new IllegalArgumentException(String.format(Locale.US, "Dl = %02X invalid", s.e()));
                }
          
                // adjust the Fi/Di ratio in order to change the baud rate
                s.e(0);
                while (s.e() > 1)
                {
                    if (b[s.c()] != 0 && c[s.e()] != 0)
                    {
                        int zBaudRate =
                            (s.g() * 1000 * c[s.e()]) / b[s.c()];
          
                        // the card has to be able to work at a lower or equal baud rate
                        // to accept the new Fi/Di ratio
                        if (zBaudRate <= d.e())
                        {
                            s.e(zBaudRate);
                            break;
                        }
                    }
          
                    // try a lower di value
                    s.f();
                }
          
                if (s.c() == 1 && s.e() == 1)
                {
                    // no need to change baud rate
                    s.e(d.d());
                    break;
                }
              
                // go out of the loop once a baud rate has been set
                if (s.h() != 0)
                {
                    break;
                }
                // try a lower fi value
                s.d();
            }
            while (s.h() == 0);
        }
        else
        {
            s.b(1);
            s.c(1);
            s.e(d.d());
        }

        // get the clock conversion factor
        f = (b[s.c()] * 1000 * 1000) / (c[s.e()] * s.g() * 1000);
        // Adds one even when the division is exact. Fi 372, Di 1 and s.g() of 4000 give 372000000
        // / 4000000 = 93, then 94. The largest Fi, 2048, times 1000 * 1000 still fits in an int.
        f++;

        n = 0;
        // no WI is defined
        if (m == 0)
        {
            // default value
            s.f(2);
        }
        else
        {
            if (m == 0xFF)
            {
                // unlimited value
                s.f(1);
            }
            else
            {
                // Only TC1 values 1 to 254 reach this line, and they are scaled by f.
                n = m * f;
            }
        }

        String ptsTypeName = a[s.b()];
        x.a();

        x.a();

        x.a();

        x.a();

        // do not adjust baud rate when the atr complies with standard
        if ((isTA2Present == false) && (numberOfProtocols > 1 || this.i != 1 || j != 1))
        {
            // Mode 5 applies when TA2 is absent and the ATR offers several protocols or Fl/Dl
            // other than 1/1. Otherwise mode 6 applies.
            d.b(5);
        }
        else
        {
            d.b(6);
        }

        // protocol parameters
        if (td[0] == 0x00)
        {
            // td[0] stays 0 when TD1 is absent, so such an ATR is handled as T=0.
            o |= 1;

            // retrieve the timing information
            q.a(tc[1] & 0xFF);

            // For s.e() from 1 to 5 the value is multiplied by d(s.e() - 1), which ranges from 1
            // to 16. Any other s.e() divides by it instead.
            if ((s.e() > 0) && (s.e() < 6))
            {
                q.b(q.b() *
                    960 * f * d(s.e() - 1) + 1);
            }
            else
            {
                q.b(q.b() *
                    960 * f / d(s.e() - 1) + 1);
            }

            x.a();

            x.a();

            x.a();

            x.a();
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
                o |= 2;

                // Zero fields fall back to fixed defaults.
                r.a(((ta[i] & 0xFF) != 0) ? (ta[i] & 0xFF) : 0x20);

                r.b(((tb[i] & 0x0F) != 0) ? (tb[i] & 0x0F) : 0x0D);

                r.c(((tb[i] & 0xF0) >> 4) != 0 ? ((tb[i] & 0xF0) >> 4) : 0x04);

                r.d(tc[i] & 0x01);

                // With r.c() of 4, d gives 16, so this is (16 + 11) * f + 1.
                r.e((d(r.c()) + 11) * f + 1);

                r.f(((d(r.d()) *
                    1000 * 1000 / 10) + 1) + f * 11);

                x.a();

                x.a();

                x.a();

                x.a();
            }
            else
            {
                throw new aq("T=1 specific data not found");
            }
        }

        // set the selected protocol by ATR TA(2)
        if (d.b() == 6)
        {
            // TA(2) is present
            if (isTA2Present)
            {
                // The low nibble of TA2 selects a single protocol bit; for example, 1 gives 0x02.
                p = 1 << (ta[1] & 0x0F);
            }
            else
            {
                // Without TA2, every protocol found in the ATR remains selectable.
                p = o;
            }
        }

        x.a();

        // Set only after every check has passed; any exception leaves it clear.
        o |= 0x10000;
    }

    /**
     * Returns 2 to the x for positive x and 1 otherwise; for example, d(3) = 8.
     */
    private static int d(int x)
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
