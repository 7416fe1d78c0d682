/*
 * Holds layout identifiers as public static final int constants, inlined into callers at compile
 * time, so editing a value needs a rebuild of the classes that use it.
 */
package app.resids;

public final class LayoutIds {
    /**
     * From layoutId01 to layoutId26, odd-numbered names hold values between 2131361831 and
     * 2131361888, while even-numbered names hold values between 2131362032 and 2131362078. Name
     * order therefore says nothing about value order, and even the higher values are not sorted
     * (layoutId04 is 2131362034, layoutId06 is 2131362033).
     */
    public static final int layoutId01 = 2131361831;
    public static final int layoutId02 = 2131362032;
    public static final int layoutId03 = 2131361832;
    public static final int layoutId04 = 2131362034;
    public static final int layoutId05 = 2131361833;
    public static final int layoutId06 = 2131362033;
    public static final int layoutId07 = 2131361836;
    public static final int layoutId08 = 2131362040;
    public static final int layoutId09 = 2131361837;
    public static final int layoutId10 = 2131362036;
    public static final int layoutId11 = 2131361839;
    public static final int layoutId12 = 2131362048;
    public static final int layoutId13 = 2131361843;
    public static final int layoutId14 = 2131362068;
    public static final int layoutId15 = 2131361845;
    public static final int layoutId16 = 2131362049;
    public static final int layoutId17 = 2131361846;
    public static final int layoutId18 = 2131362073;
    public static final int layoutId19 = 2131361851;
    public static final int layoutId20 = 2131362069;
    public static final int layoutId21 = 2131361874;
    public static final int layoutId22 = 2131362075;
    public static final int layoutId23 = 2131361887;
    public static final int layoutId24 = 2131362074;
    public static final int layoutId25 = 2131361888;
    public static final int layoutId26 = 2131362078;
    public static final int layoutId27 = 2131361889;
    /**
     * The alternation stops here. layoutId29, layoutId32 and layoutId34 hold values above
     * 2131362000 among smaller neighbours, and the values rise steadily only from layoutId35 to
     * layoutId42.
     */
    public static final int layoutId28 = 2131361890;
    public static final int layoutId29 = 2131362043;
    public static final int layoutId30 = 2131361892;
    public static final int layoutId31 = 2131361896;
    public static final int layoutId32 = 2131362030;
    public static final int layoutId33 = 2131361961;
    public static final int layoutId34 = 2131362031;
    public static final int layoutId35 = 2131361993;
    public static final int layoutId36 = 2131362009;
    public static final int layoutId37 = 2131362022;
    public static final int layoutId38 = 2131362023;
    public static final int layoutId39 = 2131362024;
    public static final int layoutId40 = 2131362027;
    public static final int layoutId41 = 2131362028;
    /**
     * All 42 values are distinct, so any two can be told apart by value, including as switch
     * labels.
     */
    public static final int layoutId42 = 2131362029;
}
