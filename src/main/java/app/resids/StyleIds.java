/*
 * Holds style identifiers as int constants, each copied into its callers when they are compiled.
 */
package app.resids;

public final class StyleIds {
    public static final int styleId01 = 2131755009;
    /**
     * Values skip from 2131755009 to 2131755016, then run consecutively up to styleId11.
     */
    public static final int styleId02 = 2131755016;
    public static final int styleId03 = 2131755017;
    public static final int styleId04 = 2131755018;
    public static final int styleId05 = 2131755019;
    public static final int styleId06 = 2131755020;
    public static final int styleId07 = 2131755021;
    public static final int styleId08 = 2131755022;
    public static final int styleId09 = 2131755023;
    public static final int styleId10 = 2131755024;
    public static final int styleId11 = 2131755025;
    /**
     * styleId12 skips again, from 2131755025 to 2131755029.
     */
    public static final int styleId12 = 2131755029;
}
