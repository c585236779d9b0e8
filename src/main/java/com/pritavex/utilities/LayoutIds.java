/*
 * Holds four static, non-final integer identifiers with consecutive values starting at 2130903040.
 */
package com.pritavex.utilities;

/**
 * Layout resource identifiers.
 */
public final class LayoutIds
{
    public static int layout01 = 2130903040;
    public static int layout02 = 2130903041;
    public static int layout03 = 2130903042;
    public static int layout04 = 2130903043;
}
