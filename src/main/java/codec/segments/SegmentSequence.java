/*
 * Turns a chain of SegmentStates into an ordered list of QR segments and picks the smallest
 * version that holds them. The InputText constructor walks the chain from its last state back to
 * the first. It merges runs of the same mode, inserts ECI entries where the charset changes, and
 * adds FNC1 if requested. totalBits then sums each segment's header and data bits, and the
 * constructor searches for a version within the starting version's size class. The int
 * constructor, marked by kind 1, builds long arrays and a BitSet instead, and toString lists
 * segments only for kind 0.
 */
package codec.segments;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.decoder.Mode;
import qrcode.InputText;
import com.google.zxing.qrcode.decoder.Version;
import util.ModeBits;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

public final class SegmentSequence {
    public final int kind;
    public final Object entries;
    public final Object bits;
    public final Object source;

    public SegmentSequence(InputText inputText, Version symbolSizes, SegmentState segmentState) {
        int lowerLimit;
        int upperLimit;
        this.kind = 0;
        this.source = inputText;
        this.entries = new ArrayList();
        Mode eciMode = Mode.ECI;
        int length = 0;
        boolean containsEci = false;
        // Walk the chain backwards, merging consecutive states of the same mode
        while (segmentState != null) {
            // length sums the character counts of the states walked since the last entry was
            // emitted. An emitted entry gets the current state's start index with that sum as its
            // length. For example, BYTE states (start 2, 3 chars) then (start 0, 2 chars) give a
            // single entry with start 0 and length 5.
            length += segmentState.charCount;
            int charsetIndex = segmentState.charsetIndex;
            SegmentState previous = segmentState.previous;
            Mode mode = segmentState.mode;
            // An ECI is needed when the first state is BYTE with a non-default charset, or when
            // the charset differs from the previous state's charset; this is the same test
            // SegmentState uses when it costs the bits.
            boolean needsEci = (mode == Mode.BYTE && previous == null && charsetIndex != 0) || (previous != null && charsetIndex != previous.charsetIndex);
            if (needsEci) {
                containsEci = true;
            }
            if (previous == null || previous.mode != mode || needsEci) {
                SegmentEntry segmentEntry = new SegmentEntry(this, mode, segmentState.firstInputIndex, charsetIndex, length);
                ((List) this.entries).add(0, segmentEntry);
                length = 0;
            }
            if (needsEci) {
                // Because entries are inserted at index 0 while walking backwards, the list ends
                // up in input order with each zero-length ECI placed just before the segment it
                // covers.
                SegmentEntry eciEntry = new SegmentEntry(this, eciMode, segmentState.firstInputIndex, segmentState.charsetIndex, 0);
                ((List) this.entries).add(0, eciEntry);
            }
            segmentState = previous;
        }
        if (inputText.fnc1) {
            SegmentEntry firstEntry = (SegmentEntry) ((List) this.entries).get(0);
            // With FNC1 and any ECI present, a leading ECI for charset index 0 is added if the
            // list does not already start with one.
            if (firstEntry != null && firstEntry.mode != eciMode && containsEci) {
                SegmentEntry eciEntry = new SegmentEntry(this, eciMode, 0, 0, 0);
                ((List) this.entries).add(0, eciEntry);
            }
            SegmentEntry headEntry = (SegmentEntry) ((List) this.entries).get(0);
            SegmentEntry fnc1Entry = new SegmentEntry(this, Mode.FNC1_FIRST_POSITION, 0, 0, 0);
            ((List) this.entries).add(headEntry.mode == eciMode ? 1 : 0, fnc1Entry);
        }
        int version = symbolSizes.getVersionNumber();
        // All versions in a size class share the same character-count widths, which is why the
        // search below stays inside one class.
        int sizeClass = ModeBits.forModeBits(version <= 9 ? 1 : version <= 26 ? 2 : 3);
        // Version ranges of the size classes: 1-9, 10-26, 27-40
        if (sizeClass == 0) {
            lowerLimit = 1;
            upperLimit = 9;
        } else if (sizeClass != 1) {
            lowerLimit = 27;
            upperLimit = 40;
        } else {
            lowerLimit = 10;
            upperLimit = 26;
        }
        // The bit total is computed once with the starting version's count widths, which stay
        // valid for every version the loops below may pick.
        int totalBits = totalBits(symbolSizes);
        ErrorCorrectionLevel errorLevel = inputText.errorLevel;
        // Grows the version until Capacity.fits accepts totalBits, stopping at the class's top,
        // and then steps down while the next smaller version still fits. For example, starting at
        // 5 with a class range of 1 to 9, it may climb to 7 and then drop to 6. If nothing fits,
        // the result is 9.
        while (version < upperLimit && !Capacity.fits(totalBits, Version.getVersionForNumber(version), errorLevel)) {
            version++;
        }
        while (version > lowerLimit && Capacity.fits(totalBits, Version.getVersionForNumber(version - 1), errorLevel)) {
            version--;
        }
        this.bits = Version.getVersionForNumber(version);
    }

    /**
     * Each segment costs a 4-bit mode indicator plus its character-count field plus its data bits,
     * and the result is the sum over all entries in the list.
     */
    public int totalBits(Version symbolSizes) {
        Iterator it = ((List) this.entries).iterator();
        int total = 0;
        while (it.hasNext()) {
            SegmentEntry segmentEntry = (SegmentEntry) it.next();
            Mode encodingMode = segmentEntry.mode;
            int countBits = encodingMode.getCharacterCountBits(symbolSizes);
            int size = countBits + 4;
            switch (encodingMode) {
                case NUMERIC: {
                    // Example for NUMERIC with length 7: 2*10 + 4 = 24 data bits.
                    size += (segmentEntry.length / 3) * 10;
                    int remainder = segmentEntry.length % 3;
                    if (remainder == 1) {
                        size += 4;
                    } else if (remainder == 2) {
                        size += 7;
                    }
                    break;
                }
                case ALPHANUMERIC:
                    // Example for ALPHANUMERIC with length 5: 2*11 + 6 = 28 data bits.
                    size += (segmentEntry.length / 2) * 11;
                    if (segmentEntry.length % 2 == 1) {
                        size += 6;
                    }
                    break;
                case BYTE:
                    // Byte data counts 8 bits per encoded byte, so multi-byte characters cost more
                    // than their character count suggests.
                    size += segmentEntry.byteLength() * 8;
                    break;
                case ECI:
                    // The ECI size is reset rather than added to; since ZXing's ECI mode has a
                    // zero-width count field, this gives 12 bits, which is the 4-bit indicator
                    // plus an 8-bit designator.
                    size = countBits + 12;
                    break;
                case KANJI:
                    // Each Kanji character takes 13 bits.
                    size += segmentEntry.length * 13;
                    break;
                case STRUCTURED_APPEND:
                // Other modes, such as FNC1, cost only the indicator and count field.
                default:
                    break;
            }
            total += size;
        }
        return total;
    }

    @Override
    public final String toString() {
        // For a kind 0 sequence this joins the entries with commas, as in BYTE(ab),NUMERIC(123); a
        // kind 1 sequence falls back to Object.toString.
        if (this.kind == 0) {
            StringBuilder sb = new StringBuilder();
            SegmentEntry previous = null;
            for (SegmentEntry segmentEntry : (List<SegmentEntry>) this.entries) {
                if (previous != null) {
                    sb.append(",");
                }
                sb.append(segmentEntry.toString());
                previous = segmentEntry;
            }
            return sb.toString();
        }
        return super.toString();
    }

    /**
     * For kind 1, entries and source are long arrays of the given size, and bits is a BitSet sized
     * for that many bits.
     */
    public SegmentSequence(int size) {
        this.kind = 1;
        this.entries = new long[size];
        this.bits = new BitSet(size);
        this.source = new long[size];
    }
}
