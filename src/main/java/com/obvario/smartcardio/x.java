package com.obvario.smartcardio;

/**
 * Debug hook used by the ATR parser. Its texts were removed.
 */
final class x
{
    private x()
    {
    }

    static void a()
    {
    }
}
