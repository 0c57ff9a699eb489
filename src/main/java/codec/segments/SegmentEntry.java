package codec.segments;

import com.google.zxing.common.ECIEncoderSet;
import com.google.zxing.qrcode.decoder.Mode;
import qrcode.InputText;

/**
 * One run of input in a single mode. ECI entries carry only a charset and have length 0.
 */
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
     * Outside byte mode this is just the char count. In byte mode it is the encoded byte count,
     * which can exceed length.
     */
    public final int byteLength() {
        int length = this.length;
        if (this.mode != Mode.BYTE) {
            return length;
        }
        InputText inputText = (InputText) this.sequence.source;
        String text = (String) inputText.text;
        int start = this.start;
        return text.substring(start, this.length + start).getBytes(((ECIEncoderSet) inputText.charsets).getCharset(this.charsetIndex)).length;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.mode);
        sb.append('(');
        Mode encodingMode = this.mode;
        Mode eciMode = Mode.ECI;
        SegmentSequence segmentSequence = this.sequence;
        if (encodingMode == eciMode) {
            sb.append(((ECIEncoderSet) ((InputText) segmentSequence.source).charsets).getCharset(this.charsetIndex).displayName());
        } else {
            String text = (String) ((InputText) segmentSequence.source).text;
            int start = this.start;
            String substring = text.substring(start, this.length + start);
            // Chars outside ' '..'~' print as '.', so control and non-ASCII text cannot garble the
            // output.
            StringBuilder printable = new StringBuilder();
            for (int index = 0; index < substring.length(); index++) {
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
