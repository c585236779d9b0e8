/*
 * Holds twenty-one static, non-final integer identifiers that fill 2131296256 to 2131296276, each
 * value used once, but not in field order. view01 and view02 take the first two values, and view13
 * holds the highest. Because the fields are not final, any reassignment is seen by every later
 * read.
 */
package com.pritavex.utilities;

/**
 * Resource identifiers.
 */
public final class ViewIds
{
    public static int view01 = 2131296256;
    public static int view02 = 2131296257;
    public static int view03 = 2131296266;
    public static int view04 = 2131296267;
    public static int view05 = 2131296259;
    public static int view06 = 2131296263;
    public static int view07 = 2131296268;
    public static int view08 = 2131296258;
    public static int view09 = 2131296260;
    public static int view10 = 2131296271;
    public static int view11 = 2131296273;
    public static int view12 = 2131296275;
    public static int view13 = 2131296276;
    public static int view14 = 2131296274;
    public static int view15 = 2131296269;
    public static int view16 = 2131296270;
    public static int view17 = 2131296272;
    public static int view18 = 2131296261;
    public static int view19 = 2131296264;
    public static int view20 = 2131296262;
    public static int view21 = 2131296265;
}
