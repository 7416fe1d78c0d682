/*
 * Holds dimension identifiers as int constants that the compiler copies into each caller.
 */
package app.resids;

public final class DimenIds {
    public static final int dimenId01 = 2131165193;
    public static final int dimenId02 = 2131165194;
    public static final int dimenId03 = 2131165206;
    public static final int dimenId04 = 2131165207;
    public static final int dimenId05 = 2131165225;
    public static final int dimenId06 = 2131165226;
    public static final int dimenId07 = 2131165238;
    public static final int dimenId08 = 2131165239;
    public static final int dimenId09 = 2131165243;
    public static final int dimenId10 = 2131165244;
    public static final int dimenId11 = 2131165245;
    /**
     * Values stay ascending but are not contiguous: dimenId11 is 2131165245 and dimenId12 is
     * 2131165337.
     */
    public static final int dimenId12 = 2131165337;
    public static final int dimenId13 = 2131165338;
    public static final int dimenId14 = 2131165340;
    public static final int dimenId15 = 2131165341;
}
