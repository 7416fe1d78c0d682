/*
 * Holds attribute identifiers as public static final int constants that other code reads directly,
 * with no methods or shared state. Each initializer is a constant expression, so the Java compiler
 * copies the number into every class that reads it, and a changed value only reaches those callers
 * once they are recompiled.
 */
package app.resids;

public final class AttrIds {
    /**
     * Values do not rise with the name's number: attrId01 is 2130968578, attrId02 is 2130968762
     * and attrId03 is 2130968579. Code must not treat names that are next to each other as a
     * contiguous range of values.
     */
    public static final int attrId01 = 2130968578;
    public static final int attrId02 = 2130968762;
    public static final int attrId03 = 2130968579;
    public static final int attrId04 = 2130968800;
    public static final int attrId05 = 2130968581;
    public static final int attrId06 = 2130968787;
    public static final int attrId07 = 2130968583;
    public static final int attrId08 = 2130968814;
    public static final int attrId09 = 2130968584;
    public static final int attrId10 = 2130968801;
    public static final int attrId11 = 2130968585;
    public static final int attrId12 = 2130968835;
    public static final int attrId13 = 2130968586;
    public static final int attrId14 = 2130968885;
    public static final int attrId15 = 2130968588;
    public static final int attrId16 = 2130968862;
    public static final int attrId17 = 2130968600;
    public static final int attrId18 = 2130968604;
    public static final int attrId19 = 2130968886;
    public static final int attrId20 = 2130968607;
    public static final int attrId21 = 2130968608;
    public static final int attrId22 = 2130968615;
    public static final int attrId23 = 2130968616;
    public static final int attrId24 = 2130968617;
    public static final int attrId25 = 2130968815;
    public static final int attrId26 = 2130968624;
    public static final int attrId27 = 2130968650;
    public static final int attrId28 = 2130968718;
    public static final int attrId29 = 2130968661;
    public static final int attrId30 = 2130968747;
    public static final int attrId31 = 2130968668;
    public static final int attrId32 = 2130968670;
    public static final int attrId33 = 2130968671;
    public static final int attrId34 = 2130968672;
    public static final int attrId35 = 2130968673;
    public static final int attrId36 = 2130968677;
    public static final int attrId37 = 2130968698;
    /**
     * All 38 values are distinct and run from 2130968578 (attrId01) to 2130968886 (attrId19), so
     * each one can serve as its own case label in a switch.
     */
    public static final int attrId38 = 2130968714;
}
