/*
 * Holds twenty-seven static, non-final integer identifiers that fill 2131099648 to 2131099674 with
 * no gaps or repeats. Most fields count up through 2131099670 in field order. The exceptions are
 * string02, string07, string12 and string17, which take the four highest values, 2131099671 to
 * 2131099674. A field's position therefore does not give its value.
 */
package com.pritavex.utilities;

/**
 * Resource identifiers.
 */
public final class StringIds
{
    public static int string01 = 2131099648;
    public static int string02 = 2131099671;
    public static int string03 = 2131099649;
    public static int string04 = 2131099650;
    public static int string05 = 2131099651;
    public static int string06 = 2131099652;
    public static int string07 = 2131099672;
    public static int string08 = 2131099653;
    public static int string09 = 2131099654;
    public static int string10 = 2131099655;
    public static int string11 = 2131099656;
    public static int string12 = 2131099673;
    public static int string13 = 2131099657;
    public static int string14 = 2131099658;
    public static int string15 = 2131099659;
    public static int string16 = 2131099660;
    public static int string17 = 2131099674;
    public static int string18 = 2131099661;
    public static int string19 = 2131099662;
    public static int string20 = 2131099663;
    public static int string21 = 2131099664;
    public static int string22 = 2131099665;
    public static int string23 = 2131099666;
    public static int string24 = 2131099667;
    public static int string25 = 2131099668;
    public static int string26 = 2131099669;
    public static int string27 = 2131099670;
}
