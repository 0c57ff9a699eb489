/*
 * Pairs a key byte array with a value byte array, storing both references as passed without
 * copying.
 */
package codec.segments;

public final class BytePair {
    public final byte[] keyBytes;
    public final byte[] valueBytes;

    public BytePair(byte[] keyBytes, byte[] valueBytes) {
        this.keyBytes = keyBytes;
        this.valueBytes = valueBytes;
    }
}
