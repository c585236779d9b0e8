/*
 * Holds three static, non-final integer identifiers whose values run consecutively.
 */
package com.pritavex.utilities;

/**
 * Resource identifiers.
 */
public final class ArrayIds
{
    public static int array01 = 2130968576;
    public static int array02 = 2130968577;
    public static int array03 = 2130968578;
}
