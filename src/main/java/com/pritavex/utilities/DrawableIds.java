/*
 * Holds forty-six static, non-final integer identifiers whose values count up by one in the same
 * order as the fields. Each drawableNN equals 2130837504 plus NN minus one, so drawable46 is
 * 2130837549. Nothing in the class enforces this pattern. Because the fields are not final, any
 * code may reassign one at run time, and every later read sees the new value.
 */
package com.pritavex.utilities;

/**
 * Drawable resource identifiers.
 */
public final class DrawableIds
{
    /**
     * drawable01 holds the lowest value, the base from which every later field counts up by one.
     */
    public static int drawable01 = 2130837504;
    public static int drawable02 = 2130837505;
    public static int drawable03 = 2130837506;
    public static int drawable04 = 2130837507;
    public static int drawable05 = 2130837508;
    public static int drawable06 = 2130837509;
    public static int drawable07 = 2130837510;
    public static int drawable08 = 2130837511;
    public static int drawable09 = 2130837512;
    public static int drawable10 = 2130837513;
    public static int drawable11 = 2130837514;
    public static int drawable12 = 2130837515;
    public static int drawable13 = 2130837516;
    public static int drawable14 = 2130837517;
    public static int drawable15 = 2130837518;
    public static int drawable16 = 2130837519;
    public static int drawable17 = 2130837520;
    public static int drawable18 = 2130837521;
    public static int drawable19 = 2130837522;
    public static int drawable20 = 2130837523;
    public static int drawable21 = 2130837524;
    public static int drawable22 = 2130837525;
    public static int drawable23 = 2130837526;
    public static int drawable24 = 2130837527;
    public static int drawable25 = 2130837528;
    public static int drawable26 = 2130837529;
    public static int drawable27 = 2130837530;
    public static int drawable28 = 2130837531;
    public static int drawable29 = 2130837532;
    public static int drawable30 = 2130837533;
    public static int drawable31 = 2130837534;
    public static int drawable32 = 2130837535;
    public static int drawable33 = 2130837536;
    public static int drawable34 = 2130837537;
    public static int drawable35 = 2130837538;
    public static int drawable36 = 2130837539;
    public static int drawable37 = 2130837540;
    public static int drawable38 = 2130837541;
    public static int drawable39 = 2130837542;
    public static int drawable40 = 2130837543;
    public static int drawable41 = 2130837544;
    public static int drawable42 = 2130837545;
    public static int drawable43 = 2130837546;
    public static int drawable44 = 2130837547;
    public static int drawable45 = 2130837548;
    /**
     * drawable46 closes the run: 2130837504 + 45 = 2130837549.
     */
    public static int drawable46 = 2130837549;
}
