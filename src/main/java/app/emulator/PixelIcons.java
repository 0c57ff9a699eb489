/*
 * Draws small pixel-art icons from text patterns, where each character of a row picks a color from
 * colorCodes. The static block fills colorCodes first, then patterns, then creates bitmapCache.
 * Callers can ask computeScale for the largest whole-number scale that fits a target size, then
 * pass that scale to renderBitmap. renderBitmap expands each character into a square block of
 * pixels. Results are kept in bitmapCache under the pattern name and scale, so a repeated request
 * returns the same Bitmap object.
 */
package app.emulator;

import android.graphics.Bitmap;
import android.util.SparseIntArray;

import java.util.HashMap;

/**
 * Every member is static, and being abstract the class cannot be instantiated directly.
 */
public abstract class PixelIcons {
    // Maps a pattern character to an opaque ARGB color; unmapped characters stay transparent.
    public static final SparseIntArray colorCodes = new SparseIntArray();
    /**
     * Maps a pattern name to its array of row strings; it is assigned in the static block below.
     */
    public static final HashMap patterns;

    /**
     * Adds or replaces the rows under patternName; any bitmap already in bitmapCache for that name
     * stays in place.
     */
    public static void registerPattern(String patternName, String... patternLines) {
        patterns.put(patternName, patternLines);
    }

    static {
        // Each entry is the pattern character followed by its RGB value in hex.
        String[] colors = {"k0E0B16", "D34343F", "d22222B", "g6E6E7C", "GB4B4C0", "wE6E4EC", "WFFFFFF", "rE0383E", "R8E1C22", "oF08A24", "yFFD23C", "YC98E12", "e9BBC0F", "E306230", "b3A7BD5", "B8FC3FF", "p5B3FC4", "P8E78F0", "s1C2A36", "c36E2FF", "mFF3CAC", "n8A5428", "N5A3214"};
        // The char code widens to the int key. OR-ing in 0xff000000 sets full alpha, so every
        // mapped color is nonzero and renderBitmap can use 0 to mean unmapped.
        for (int i = 0; i < colors.length; i++) {
            colorCodes.put(colors[i].charAt(0), Integer.parseInt(colors[i].substring(1), 16) | 0xff000000);
        }
        // Must be assigned before the registerPattern calls below, which put into this map.
        patterns = new HashMap();
        // Rows need not share a length, because computeScale and renderBitmap size by the longest
        // row; characters absent from colorCodes, such as '.', leave pixels transparent.
        registerPattern("nes", ".kkkkkkkkkkkkkkkkkkkkkk.", ".kwwwwwwwwwwwwwwwwwwwwk.", ".kwGGGGGGGGGGGGGGGGGGwk.", ".kwGGkkkkkkkkkkkkkkGGwk.", ".kwGGkddddddddddddkGGwk.", ".kwGGkkkkkkkkkkkkkkGGwk.", ".kwGGGGGGGGGGGGGGGGGGwk.", ".kkkkkkkkkkkkkkkkkkkkkk.", ".kddddddddddddddddddddk.", ".kdrrdrrddddddddgdgdgdk.", ".kddddddddddddddddddddk.", ".kkkkkkkkkkkkkkkkkkkkkk.", "..kk................kk..");
        registerPattern("snes", "....kkkkkkkkkkkkkkkk....", "...kwwwwkkkkkkkkwwwwk...", "..kwwwwwkddddddkwwwwwk..", ".kwwwwwwkkkkkkkkwwwwwwk.", ".kwGGGGGGGGGGGGGGGGGGwk.", ".kwGGkkkGGGGGGGGkkkGGwk.", ".kwGGkpkGGGGGGGGkpkGGwk.", ".kwGGkkkGGGGGGGGkkkGGwk.", ".kwGGGGGGGGGGGGGGGGGGwk.", ".kwGrGyGGGGGGGGGGGGGGwk.", ".kwGbGeGGGGGGGGGGGGGGwk.", ".kwwwwwwwwwwwwwwwwwwwwk.", "..kkkkkkkkkkkkkkkkkkkk..", "...kk..............kk...");
        registerPattern("gb", ".kkkkkkkkkkkkkk.", ".kGGGGGGGGGGGGk.", ".kGkkkkkkkkkkGk.", ".kGkddddddddkGk.", ".kGkdeeeeeedkGk.", ".kGkdeEeeeedkGk.", ".kGkdeeeeEedkGk.", ".kGkdeeeeeedkGk.", ".kGkdddddddrkGk.", ".kGkkkkkkkkkkGk.", ".kGGGGGGGGGGGGk.", ".kGGkGGGGGGGGGk.", ".kGkkkGGGGGrGGk.", ".kGGkGGGGrGGGGk.", ".kGGGGGGGGGGGGk.", ".kGGGGGdGdGGGGk.", ".kGGGGGGGGGgggk.", ".kGGGGGGGGGGGk..", ".kkkkkkkkkkkk...");
        registerPattern("gba", "..kkkkkkkkkkkkkkkkkkkk..", ".kPPPPPPPPPPPPPPPPPPPPk.", "kPPPPPkkkkkkkkkkkkPPPPPk", "kPPPPPksssssssssskPPPPPk", "kPPkPPksssssssssskPPPrPk", "kPkkkPksssssssssskPPrPPk", "kPPkPPksssssssssskPPPPPk", "kPPPPPksssssssssskPPPPPk", "kPPPPPkkkkkkkkkkkkPPPPPk", ".kppppppppppppppppppppk.", "..kkkkkkkkkkkkkkkkkkkk..");
        registerPattern("mastersystem", ".kkkkkkkkkkkkkkkkkkkkkk.", ".kDDDDDDDDDDDDDkkkkkkDk.", ".kDDDDDDDDDDDDDkddddkDk.", ".kgggggggggggggggggggDk.", ".krrrrrrrrrrrrrrrrrrrDk.", ".kDDDDDDDDDDDDDDDDDDDDk.", ".kDwDwDDDDDDDDDDDDDDDDk.", ".kDDDDDDDDDDDDDDDDDDDDk.", ".kkkkkkkkkkkkkkkkkkkkkk.");
        registerPattern("megadrive", "........kkkkkkkk........", "......kkggggggggkk......", ".kkkkkDDggggggggDDkkkkk.", ".kgggkDdDDDDDDDDdDkgggk.", ".kDDDkDdDkkkkkkDdDkDDDk.", ".kDDDkDdDkrrrrkDdDkDDDk.", ".kDDDkDdDDDDDDDDdDkDDDk.", ".kDDDDkDddddddddDkDDDDk.", ".kDDDDDkkkkkkkkkkDDDDDk.", ".kDDDDDDDDDDDDDDDDDDDDk.", ".kDrDDDDDDDDDDDDDDgggDk.", ".kDDDDDDDDDDDDDDDDDDDDk.", ".kkkkkkkkkkkkkkkkkkkkkk.");
        registerPattern("gamegear", ".kkkkkkkkkkkkkkkkkkkkkk.", "kDDDDDDDDDDDDDDDDDDDDDDk", "kDDDDkkkkkkkkkkkkkkDDDDk", "kDDDDkssssssssssssskDDDk", "kDkDDksssssssssssskDDrDk", "kkkkDksssssssssssskDrDDk", "kDkDDksssssssssssskDDDDk", "kDDDDkssssssssssssskDDDk", "kDDDDkkkkkkkkkkkkkkDbDDk", "kDDDDDDDDDDDDDDDDDDDDDDk", ".kkkkkkkkkkkkkkkkkkkkkk.");
        registerPattern("psx", ".kkkkkkkkkkkkkkkkkkkkkk.", ".kwwwwwwwwwwwwwwwwwwwwk.", ".kwGGGGGkkkkkkkkGGGGGwk.", ".kwGGGGkGGGGGGGGkGGGGwk.", ".kwGGGkGGGGddGGGGkGGGwk.", ".kwGGGkGGGddddGGGkGGGwk.", ".kwGGGkGGGGddGGGGkGGGwk.", ".kwGGGGkGGGGGGGGkGGGGwk.", ".kwGGGGGkkkkkkkkGGGGGwk.", ".kwGGGGGGGGGGGGGGGGGGwk.", ".kwGddGddGGGGGGGGGGGGwk.", ".kwwwwwwwwwwwwwwwwwwwwk.", ".kkkkkkkkkkkkkkkkkkkkkk.", "..kk................kk..");
        registerPattern("arcade", "..kkkkkkkkkkkk..", "..kmmmmmmmmmmk..", "..kmWmmWmmWmmk..", ".kkkkkkkkkkkkkk.", ".kpkkkkkkkkkkpk.", ".kpksssssssskpk.", ".kpkscssssbskpk.", ".kpksssssssskpk.", ".kpksssysssskpk.", ".kpksssssssskpk.", ".kpkkkkkkkkkkpk.", "kkpkPPPPPPPPkpkk", "kPpkPrPPPbPykpPk", "kPpkPkPPPPPPkpPk", "kkpkkkkkkkkkkpkk", ".kpkDDDDDDDDkpk.", ".kpkDDggggDDkpk.", ".kpkDDDDDDDDkpk.", ".kpkDDDDDDDDkpk.", ".kkkkkkkkkkkkkk.");
        registerPattern("atari2600", "..kkkkkkkkkkkkkkkkkkkk..", ".kDDDDDDkkkkkkkkDDDDDDk.", ".kDgDgDDkddddddkDDgDgDk.", ".kDgDgDDDDDDDDDDDDgDgDk.", "kkkkkkkkkkkkkkkkkkkkkkkk", "knnnnnnnnnnnnnnnnnnnnnnk", "knnkgknkgknnnnkgknkgknnk", "knNkgknkgknNnnkgknkgkNnk", "knnkkknkkknnnnkkknkkknnk", "knnnnnnnnnnnnnnnnnnnnnnk", "kkkkkkkkkkkkkkkkkkkkkkkk");
        registerPattern("pce", ".kkkkkkkkkkkkkkkkkk.", "kwwwwwwwwwwwwwwwwwwk", "kwGGGGkkkkkkkkGGGGwk", "kwGGGGkddddddkGGGGwk", "kwGGGGkkkkkkkkGGGGwk", "kwGGGGGGGGGGGGGGGGwk", "kwGGooGGGGGGGGGGGGwk", "kwGGGGGGGGGGGGGGGGwk", "kwGGGGGGGGGGGGkkkGwk", "kwGGGGGGGGGGGGkdkGwk", "kwwwwwwwwwwwwwwwwwwk", ".kkkkkkkkkkkkkkkkkk.");
        registerPattern("ngp", "..kkkkkkkkkkkkkkkkkk..", ".kBBBBBBBBBBBBBBBBBBk.", "kBBBBBkkkkkkkkkkBBBBBk", "kBBBBBkssssssssskBBBBk", "kBkkBBksssssssskBBBrBk", "kkddkBksssssssskBBrBBk", "kBkkBBksssssssskBBBBBk", "kBBBBBkssssssssskBBBBk", "kBBBBBkkkkkkkkkkBBBBBk", ".kbbbbbbbbbbbbbbbbbbk.", "..kkkkkkkkkkkkkkkkkk..");
        registerPattern("n64", "......kkkkkkkkkkkk......", "....kkggggggggggggkk....", "..kkDDDDkkkkkkkkDDDDkk..", ".kDDDDDDkddddddkDDDDDDk.", "kDDDDDDDkkkkkkkkDDDDDDDk", "kDgDDDDDDDDDDDDDDDDDDgDk", "kDDDDDDDDDDDDDDDDDDDDDDk", "kDDDDDDDDDrybeDDDDDDDDDk", "kDDDDDDDDDDDDDDDDDDDDDDk", ".kDDkdkDkdkDDkdkDkdkDDk.", ".kDDDDDDDDDDDDDDDDDDDDk.", "..kkkkkkkkkkkkkkkkkkkk..");
        registerPattern("todos", "kkkkkkk.kkkkkkk", "krrrrrk.kbbbbbk", "krWrrrk.kbWbbbk", "krrrrrk.kbbbbbk", "krrrrrk.kbbbbbk", "krrrrrk.kbbbbbk", "kkkkkkk.kkkkkkk", "...............", "kkkkkkk.kkkkkkk", "kyyyyyk.keeeeek", "kyWyyyk.keWeeek", "kyyyyyk.keeeeek", "kyyyyyk.keeeeek", "kyyyyyk.keeeeek", "kkkkkkk.kkkkkkk");
        registerPattern("favoritos", ".......k.......", "......kyk......", "......kyk......", ".....kyyyk.....", "kkkkkkyWykkkkkk", "kyyyyyyyyyyyyyk", ".kyyyyyyyyyyyk.", "..kyyyyyyyyYk..", "...kyyyyyyYk...", "...kyyyyyyYk...", "..kyyyykyyyYk..", "..kyyyk.kyyYk..", ".kyyk.....kYYk.", ".kkk.......kkk.");
        registerPattern("recentes", ".....kkkkk.....", "...kkcccccckk..", "..kcckwwwkccck.", ".kcckwwkwwkccck", ".kckwwwkwwwkck.", "kcckwwwkwwwkcck", "kckwwwwkwwwwkck", "kckwwwwkkkkwkck", "kckwwwwwwwwwkck", "kcckwwwwwwwkcck", ".kckwwwwwwwkck.", ".kcckwwwwwkcck.", "..kcckkkkkccck.", "...kkcccccckk..", ".....kkkkk.....");
        registerPattern("celular", "kkkkkkkkkkkkk", "kDDDDDDDDDDDk", "kDcccccccccDk", "kDcccccccccDk", "kDcccccccccDk", "kDccWccccmcDk", "kDcWWWcceccDk", "kDccWccccccDk", "kDcccccccccDk", "kDcccccccccDk", "kDcccccccccDk", "kDDDDDDDDDDDk", "kDDDDgggDDDDk", "kDDDDDDDDDDDk", ".kkkkkkkkkkk.");
        // A blank final may be assigned here because this is the class's static initializer.
        bitmapCache = new HashMap();
    }

    /**
     * Keyed by pattern name, "@" and scale, e.g. "gb@3"; this class only ever adds entries.
     */
    public static final HashMap bitmapCache;

    // Largest integer scale at which the pattern fits the target size, at least 1.
    public static int computeScale(int targetWidth, int targetHeight, String glyphName) {
        String[] glyphRows = (String[]) patterns.get(glyphName);
        // An unknown name yields scale 1 here, while renderBitmap returns null for it.
        if (glyphRows == null) {
            return 1;
        }
        int glyphWidth = 0;
        for (String glyphRow : glyphRows) {
            glyphWidth = Math.max(glyphWidth, glyphRow.length());
        }
        // Integer division floors each axis and the smaller result wins. For a 16-wide, 19-row
        // pattern in a 100x80 target: min(100/16, 80/19) = min(6, 4) = 4. A target smaller than
        // the pattern still gets 1, so the bitmap can exceed the target.
        return Math.max(1, Math.min(targetWidth / glyphWidth, targetHeight / glyphRows.length));
    }

    // Renders the pattern with each character as a square of pixelScale pixels; results are cached per name and scale.
    public static synchronized Bitmap renderBitmap(String glyphName, int pixelScale) {
        String[] glyphRows = (String[]) patterns.get(glyphName);
        // A scale below 1 would give an empty bitmap, so null is returned instead.
        if (glyphRows == null || pixelScale < 1) {
            return null;
        }
        String cacheKey = glyphName + "@" + pixelScale;
        // The method is synchronized on the class, so lookup, render and put happen as one step
        // per call.
        Bitmap cachedBitmap = (Bitmap) bitmapCache.get(cacheKey);
        if (cachedBitmap != null) {
            return cachedBitmap;
        }
        int glyphWidth = 0;
        for (String glyphRow : glyphRows) {
            glyphWidth = Math.max(glyphWidth, glyphRow.length());
        }
        // Width comes from the longest row, so shorter rows leave transparent columns on their
        // right.
        int bitmapWidth = glyphWidth * pixelScale;
        int bitmapHeight = glyphRows.length * pixelScale;
        // A new int array starts at 0, which is fully transparent in ARGB, so only mapped cells
        // need writing.
        int[] pixels = new int[bitmapWidth * bitmapHeight];
        for (int row = 0; row < glyphRows.length; row++) {
            String glyphRow = glyphRows[row];
            for (int column = 0; column < glyphRow.length(); column++) {
                int color = colorCodes.get(glyphRow.charAt(column), 0);
                if (color != 0) {
                    for (int dy = 0; dy < pixelScale; dy++) {
                        // Row-major index of the block's leftmost pixel on scanline
                        // row*pixelScale+dy. With scale 2, width 24, row 1, column 3 and dy 1: 3*2
                        // + (2+1)*24*2 = 6 + 144 = 150.
                        int offset = (column * pixelScale) + ((row * pixelScale) + dy) * glyphWidth * pixelScale;
                        for (int dx = 0; dx < pixelScale; dx++) {
                            pixels[offset + dx] = color;
                        }
                    }
                }
            }
        }
        // ARGB_8888 matches the packed int colors and keeps their alpha byte.
        Bitmap bitmap = Bitmap.createBitmap(pixels, bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        bitmapCache.put(cacheKey, bitmap);
        return bitmap;
    }
}
