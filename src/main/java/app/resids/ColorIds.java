/*
 * Holds colour identifiers as compile-time int constants, which are inlined into any class that
 * reads them.
 */
package app.resids;

public final class ColorIds {
    /**
     * Values rise with the name's number but skip some integers, for example 2131558403 then
     * 2131558405. Adding an offset to one constant can give a number that no field here holds.
     */
    public static final int colorId01 = 2131558400;
    public static final int colorId02 = 2131558402;
    public static final int colorId03 = 2131558403;
    public static final int colorId04 = 2131558405;
    public static final int colorId05 = 2131558411;
    public static final int colorId06 = 2131558412;
    public static final int colorId07 = 2131558413;
    public static final int colorId08 = 2131558414;
    public static final int colorId09 = 2131558415;
    public static final int colorId10 = 2131558416;
    public static final int colorId11 = 2131558417;
    public static final int colorId12 = 2131558418;
    public static final int colorId13 = 2131558419;
    public static final int colorId14 = 2131558421;
    public static final int colorId15 = 2131558422;
    public static final int colorId16 = 2131558423;
    public static final int colorId17 = 2131558424;
    public static final int colorId18 = 2131558425;
    public static final int colorId19 = 2131558427;
    /**
     * colorId20 jumps from 2131558427 to 2131558464, well past the run above it.
     */
    public static final int colorId20 = 2131558464;
}
