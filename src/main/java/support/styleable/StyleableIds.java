/*
 * Pairs each array of attribute IDs with int constants that give the position of one attribute
 * inside that array. An index constant has meaning only with its own array:
 * FontFamily_fontProviderQuery is 5, so it selects the sixth element of FontFamily. The arrays,
 * unlike the int fields, are not compile-time constants and are shared by reference.
 */
package support.styleable;

public final class StyleableIds {

    public static final int[] FontFamily={2130968726, 2130968727, 2130968728, 2130968729, 2130968730, 2130968731};
    public static final int FontFamily_fontProviderAuthority=0;
    public static final int FontFamily_fontProviderCerts=1;
    public static final int FontFamily_fontProviderFetchStrategy=2;
    public static final int FontFamily_fontProviderFetchTimeout=3;
    public static final int FontFamily_fontProviderPackage=4;
    public static final int FontFamily_fontProviderQuery=5;
    public static final int[] FontFamilyFont={2130968724, 2130968732, 2130968733};
    public static final int FontFamilyFont_font=0;
    public static final int FontFamilyFont_fontStyle=1;
    public static final int FontFamilyFont_fontWeight=2;
    /**
     * The index constants below are listed alphabetically, not in array order: android_orientation
     * is 0 and android_descendantFocusability is 1. Reordering or inserting array elements means
     * renumbering the matching constants.
     */
    public static final int[] RecyclerView={16842948, 16842993, 2130968719, 2130968720, 2130968721, 2130968722, 2130968723, 2130968761, 2130968864, 2130968879, 2130968885};
    public static final int RecyclerView_android_descendantFocusability=1;
    public static final int RecyclerView_android_orientation=0;
    public static final int RecyclerView_fastScrollEnabled=2;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable=3;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable=4;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable=5;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable=6;
    public static final int RecyclerView_layoutManager=7;
    public static final int RecyclerView_reverseLayout=8;
    public static final int RecyclerView_spanCount=9;
    public static final int RecyclerView_stackFromEnd=10;
}
