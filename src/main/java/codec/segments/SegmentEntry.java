/*
 * Describes one QR segment in a SegmentSequence by its mode, start and character length in the
 * source InputText, and the charset index used for byte and ECI segments.
 */
package codec.segments;

import com.google.zxing.qrcode.decoder.Mode;
import qrcode.InputText;

public final class SegmentEntry {
    public final int charsetIndex;
    public final int length;
    public final Mode mode;
    public final int start;
    public final SegmentSequence sequence;

    public SegmentEntry(SegmentSequence segmentSequence, Mode encodingMode, int start, int charsetIndex, int length) {
        this.sequence = segmentSequence;
        this.mode = encodingMode;
        this.start = start;
        this.charsetIndex = charsetIndex;
        this.length = length;
    }

    /**
     * For modes other than BYTE this is the character count. For BYTE, the substring is encoded
     * with the entry's charset; for example, "é" in UTF-8 has a length of 1 but yields 2 bytes.
     */
    public final int byteLength() {
        if (this.mode != Mode.BYTE) {
            return length;
        }
        // The cast assumes the owning sequence was built from an InputText.
        InputText inputText = (InputText) this.sequence.source;
        return inputText.text.substring(start, length + start).getBytes(inputText.charsets.getCharset(charsetIndex)).length;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.mode);
        sb.append('(');
        InputText inputText = (InputText) this.sequence.source;
        // ECI entries show the charset name instead of text, since their length is 0.
        if (this.mode == Mode.ECI) {
            sb.append(inputText.charsets.getCharset(this.charsetIndex).displayName());
        } else {
            String substring = inputText.text.substring(start, length + start);
            StringBuilder printable = new StringBuilder();
            for (int index = 0; index < substring.length(); index++) {
                // Characters outside printable ASCII (space to tilde) are shown as '.'; for
                // example, "a\tb" prints as "a.b".
                if (substring.charAt(index) < ' ' || substring.charAt(index) > '~') {
                    printable.append('.');
                } else {
                    printable.append(substring.charAt(index));
                }
            }
            sb.append(printable.toString());
        }
        sb.append(')');
        return sb.toString();
    }
}
