/*
 * Holds a single static, non-final integer identifier, menu01.
 */
package com.pritavex.utilities;

/**
 * Resource identifiers.
 */
public final class MenuIds
{
    public static int menu01 = 2131230720;
}
