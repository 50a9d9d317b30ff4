package com.cyleto.ry.lamp;

/**
 * 八段预设值表
 */
public class LampTables {
    /**
     * Each table holds eight entries. final fixes only the reference, and elements can still be
     * written.
     */
    public final static int[]  rangeTable1 = {16,15,14,13,11,12,15,15};
    public final static int[]  rangeTable2 = {8,7,17,20,11,10,10,15};
    public final static int[]  rangeTable3 = {11,11,12,13,14,14,11,11};
    public final static int[]  rangeTable4 = {18,13,15,14,9,14,17,17};
    public final static int[]  rangeTable5 = {12,12,12,12,12,12,12,12};
    public final static int[]  rangeTable6 = {8, 9, 14, 15, 15, 13, 9, 8};


}
