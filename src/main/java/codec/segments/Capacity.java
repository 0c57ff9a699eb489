/*
 * Tells whether a number of bits fits a QR version and level; its data codewords are the total
 * minus the error-correction ones, at 8 bits each.
 */
package codec.segments;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.decoder.Version;

public abstract class Capacity {
    /** True when the data codewords of this version and level hold the bits. */
    public static boolean fits(int bits, Version version, ErrorCorrectionLevel level) {
        int dataCodewords = version.getTotalCodewords() - version.getECBlocksForLevel(level).getTotalECCodewords();
        return bits <= dataCodewords * 8;
    }
}
