/*
 * Declares a final class with no members, so it holds no values.
 */
package com.pritavex.utilities;

public final class ResourceIds
{
}
