/*
 * Groups the attribute identifiers from AttrIds into three int arrays. Each array is followed by
 * int fields whose values are positions within it. For example, styleable02 = 2 selects 2130771970
 * from styleable01, the same value as AttrIds.attr08.
 */
package com.pritavex.utilities;

/**
 * Styleable attribute sets and the indexes of their attributes.
 */
public final class StyleableIds
{
    public static int[] styleable01 = { 2130771968, 2130771969, 2130771970 };
    public static int styleable02 = 2;
    public static int styleable03 = 1;
    public static int styleable04 = 0;
    /**
     * The index fields styleable06 through styleable22 cover positions 0 to 16 of this
     * seventeen-element array, each position exactly once.
     */
    public static int[] styleable05 = { 2130771971, 2130771972, 2130771973, 2130771974, 2130771975, 2130771976,
            2130771977, 2130771978, 2130771979, 2130771980, 2130771981, 2130771982, 2130771983, 2130771984,
            2130771985, 2130771986, 2130771987 };
    public static int styleable06 = 16;
    public static int styleable07 = 1;
    public static int styleable08 = 2;
    public static int styleable09 = 3;
    public static int styleable10 = 4;
    public static int styleable11 = 5;
    public static int styleable12 = 6;
    public static int styleable13 = 0;
    public static int styleable14 = 7;
    public static int styleable15 = 15;
    public static int styleable16 = 8;
    public static int styleable17 = 9;
    public static int styleable18 = 10;
    public static int styleable19 = 11;
    public static int styleable20 = 12;
    public static int styleable21 = 13;
    public static int styleable22 = 14;
    /**
     * styleable24, styleable25 and styleable26 select positions 0, 1 and 2 of this array, in that
     * order.
     */
    public static int[] styleable23 = { 2130771988, 2130771989, 2130771990 };
    public static int styleable24 = 0;
    public static int styleable25 = 1;
    public static int styleable26 = 2;
}
