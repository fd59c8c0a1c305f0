/*
 * Holds layout constants shared by every implementing class: a small system font and sizes derived
 * from it, colour tables, and screen positions built from the font height so layouts follow the
 * device font. Interface fields are static and final and are set once, in declaration order, when
 * the interface is initialized, which is why each font-based value appears after fontHeight and
 * wideCharWidth.
 */
import javax.microedition.lcdui.Font;

interface UiLayout {

    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Most sizes below follow from this. For example, with a height of 12, rowHeight is 22 and
     * buttonX is 160 - 11 = 149.
     */
    int fontHeight = font.getHeight();
    int wideCharWidth = font.stringWidth("宽");
    int[] glyphWidths = new int[] { 7, 0, 0, 5, 4, 3, 2, 6, 3, 1, 3, 2, 3, 4, 1, 0, 8, 3, 3, 2, 3, 3, 0, 0, 2, 2, 4, 4, 1, 3, 6, 5, 2, 5, 3, 3, 1, 5, 3, 3, 1, 7, 7, 5, 7, 7, 0, 1, 3, 4, 3, 3, 2, 5, 3, 2, 1, 3, 2, 2, 5, 1, 5, 4, 1, 2, 5, 3, 2, 3, 1, 2 };
    int[] palette = createPalette();
    int[] themeColorsA = new int[] { 0xA30610, 0xFF, 0xFFDD12 };
    int[] themeColorsB = new int[] { 0xF9E3DF, 0xF6FF, 0xF6E09D };
    int[] basicColors = new int[] { 0x000000, 0xFFFFFF, 0xFF0000 };
    int[] stateIndexes = new int[] { 3, 0, 1, 2, 0, 1, 4 };
    int[] stateYs = new int[] { 111, 87, 95, 112, 136, 134, 143 };
    int[] stateOffsets = new int[] { -1, 26, 53, 29, 28, 53, 0 };
    int titleY = 12 + fontHeight * 4;
    int menuY = 60 + wideCharWidth * 3 - 15;
    int rowHeightLarge = 22 + fontHeight;
    int padding = 5 + fontHeight;
    int rowHeight = 10 + fontHeight;
    /**
     * Shifting right by one halves the row height, placing the button's centre near x 160.
     */
    int buttonX = 160 - (rowHeight >> 1);
    int boxHeight = fontHeight + 4;
    int boxX = 40 - (wideCharWidth >> 1) - 1;
    int boxWidth = wideCharWidth + 2;
    int innerHeight = fontHeight + 2;
    int boxYOffset = 76 - fontHeight;
    int itemY = boxYOffset;
    int listX = 55 - (fontHeight >> 1);
    int panelHeight = fontHeight + 10;
    /**
     * Centres a panel on y 106: with fontHeight 12, panelHeight is 22 and dialogY is 106 - 11 =
     * 95. subY, labelY, valueY and footerY use the same pattern.
     */
    int dialogY = 106 - (panelHeight >> 1);
    int subHeight = fontHeight + 10;
    int subY = 106 - (subHeight >> 1);
    int hintHeight = fontHeight + 10;
    int labelHeight = fontHeight + 10;
    int labelY = 106 - (labelHeight >> 1);
    int valueHeight = fontHeight + 10;
    int valueY = 106 - (valueHeight >> 1);
    /**
     * With fontHeight 12 this is (7 >> 1) + 2 = 5.
     */
    int iconOffset = ((fontHeight - 5) >> 1) + 2;
    int footerHeight = fontHeight + 10;
    int footerY = 106 - (footerHeight >> 1);
    short[] gradientTop = new short[] { 205, 180, 205 };
    short[] gradientBottom = new short[] { 175, 210, 245 };
    short[] barWidths = new short[] { 25, 25, 25, 60, 60 };
    short[] barColors = new short[] { 165, 210, 245, 185, 230 };
    int[] sliderValues = new int[] { 80, 117, 155, 117, 119, 120 };
    int[] sliderLimits = new int[] { 160, 160, 160, 195, 122, 83 };
    int spacingUnit = computeSpacingUnit();
    int doubleRowHeight = fontHeight * 2 + 10;
    /**
     * The stat popup under a grid holds four text lines.
     */
    int popupHeight = fontHeight * 4 + 10;
    int iconSize = fontHeight + 8;
    int headerHeight = fontHeight * 2 + 12;
    /**
     * Centres the header on y 160: with fontHeight 12, headerHeight is 36 and headerY is 142.
     */
    int headerY = 160 - headerHeight / 2;
    /**
     * Places one text line so its bottom meets y 320.
     */
    int bottomY = 320 - fontHeight;

    // ===== 辅助构造 =====
    static int computeSpacingUnit() {
        return 3 * fontHeight;
    }

    /**
     * Returns the same three fixed colours on every call.
     */
    static int[] createPalette() {
        final long[] data = new long[] { 0, 1873, 2951, 3959, 37225, 42503, 45200, 45749, 46963, 47005, 48410, 49263, 49904, 50101, 50298, 50495, 50692, 50933, 51087, 52080, 52317, 52396, 52475, 52530, 52687, 52729, 53527, 53894, 53952, 54850, 55239, 55414, 56298, 56611, 57543, 57710, 57935, 58300, 59348, 59838, 60079, 60170, 60261, 60414, 61077, 62453, 62879, 63363, 64409, 64478, 64653, 65206, 65366, 65996, 66486, 66962, 67446, 67618, 67783, 69055, 71761, 72635, 73763, 126132, 126167, 127067, 127160, 127558, 127606, 127963, 128541, 128568, 128595, 128622, 128829, 128948, 129123, 129613, 129662, 130152, 132006, 135305, 137783, 138706, 139772, 140192, 142055, 142675, 143178, 143436, 143687, 144238, 144657, 145109, 145553, 146150, 146515, 147345, 148047, 148877, 149513, 150326, 151589, 152588, 153820, 154223, 154812, 155271, 156347, 156734, 157462, 157489, 158378, 158405, 158486, 158567, 158648, 158729, 158810, 158891, 158972, 159053, 159134, 159311, 159392, 159473, };
        return new int[] { 0x58181A, 0x143652, 0x583C3C };
    }

}
