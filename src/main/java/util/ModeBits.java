/*
 * Converts a one-based size class into a zero-based array index.
 */
package util;

public abstract class ModeBits {
    /** Size class 1, 2 or 3 (versions 1-9, 10-26, 27-40) as the index 0, 1 or 2. */
    public static int forModeBits(int sizeClass) {
        return sizeClass - 1;
    }
}
