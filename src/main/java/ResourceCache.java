import java.util.Vector;

/** The fonts, looked up by number as MainCanvas.drawText's font argument. */
public final class ResourceCache {
    public static Vector<FontRenderer> fonts;

    // Font n is entry n: colour and whether it is bold (titles, soft keys, emphasis).
    private static final int[] COLOURS = {
        0xFFFFFF, 0x000000, 0x767676, 0xFFFF00, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
        0x8899AA, 0xFFFFFF, 0xFFFFFF, 0xFFFF00, 0x808080, 0xFFFFFF, 0x000000
    };
    /**
     * There must be one entry per colour, because init reads both arrays by the same index.
     */
    private static final boolean[] BOLD = {
        false, true, false, false, false, true, false,
        false, true, false, true, false, false, true
    };

    public static void init() {
        // Each init replaces the fonts, so lookups by number see the new set.
        fonts = new Vector<FontRenderer>(COLOURS.length);
        for (int i = 0; i < COLOURS.length; i++) {
            fonts.addElement(new FontRenderer(COLOURS[i], BOLD[i]));
        }
    }
}
