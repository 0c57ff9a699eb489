package codec.segments;

import com.google.zxing.common.ECIEncoderSet;
import com.google.zxing.qrcode.decoder.Mode;
import qrcode.InputText;
import com.google.zxing.qrcode.decoder.Version;

/**
 * One step in a chain of encoding choices. bitCount is cumulative: it includes every earlier state
 * reached through previous.
 */
public final class SegmentState {
    public final int bitCount;
    public final int charCount;
    public final int charsetIndex;
    public final int firstInputIndex;
    public final Mode mode;
    public final SegmentState previous;

    public SegmentState(InputText inputText, Mode encodingMode, int firstInputIndex, int charsetIndex, int charCount, SegmentState previous, Version symbolSizes) {
        this.mode = encodingMode;
        this.firstInputIndex = firstInputIndex;
        // Only byte segments may switch the charset; others inherit it from the previous state
        this.charsetIndex = encodingMode != Mode.BYTE && previous != null ? previous.charsetIndex : charsetIndex;
        this.charCount = charCount;
        this.previous = previous;
        int bitCount = previous != null ? previous.bitCount : 0;
        boolean needsEci = encodingMode == Mode.BYTE && previous == null && this.charsetIndex != 0
                || previous != null && this.charsetIndex != previous.charsetIndex;
        // A new mode header is needed when the mode or the charset changes
        if (previous == null || encodingMode != previous.mode || needsEci) {
            bitCount += encodingMode.getCharacterCountBits(symbolSizes) + 4;
        }
        // Costs per state: NUMERIC takes 4, 7 or 10 bits for 1, 2 or more chars; ALPHANUMERIC takes
        // 6 bits for one char, else 11.
        if (encodingMode != Mode.NUMERIC) {
            if (encodingMode == Mode.ALPHANUMERIC) {
                bitCount += charCount != 1 ? 11 : 6;
            } else if (encodingMode == Mode.BYTE) {
                ECIEncoderSet charsetTable = inputText.charsets;
                String text = inputText.text;
                // Byte cost uses the encoded length in the chosen charset, so multi-byte
                // characters cost more than 8 bits each.
                bitCount += text.substring(firstInputIndex, charCount + firstInputIndex).getBytes(charsetTable.getCharset(charsetIndex)).length * 8;
                if (needsEci) {
                    // A charset switch adds 12 more bits, and only on byte states.
                    bitCount += 12;
                }
            } else if (encodingMode == Mode.KANJI) {
                bitCount += 13;
            }
        } else {
            bitCount += charCount != 1 ? charCount != 2 ? 10 : 7 : 4;
        }
        this.bitCount = bitCount;
    }
}
