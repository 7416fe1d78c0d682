/*
 * Holds four menu identifier constants, ascending in value and inlined into callers.
 */
package app.resids;

public final class MenuIds {
    public static final int menuId01 = 2131820548;
    public static final int menuId02 = 2131820832;
    public static final int menuId03 = 2131820844;
    public static final int menuId04 = 2131820845;
}
