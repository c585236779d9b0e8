/*
 * Holds ten static, non-final integer identifiers, dimen01 through dimen10, that count up by one
 * from 2131165184 to 2131165193 in field order.
 */
package com.pritavex.utilities;

/**
 * Resource identifiers.
 */
public final class DimenIds
{
    public static int dimen01 = 2131165184;
    public static int dimen02 = 2131165185;
    public static int dimen03 = 2131165186;
    public static int dimen04 = 2131165187;
    public static int dimen05 = 2131165188;
    public static int dimen06 = 2131165189;
    public static int dimen07 = 2131165190;
    public static int dimen08 = 2131165191;
    public static int dimen09 = 2131165192;
    public static int dimen10 = 2131165193;
}
