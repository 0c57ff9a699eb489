/*
 * Bundles the text for a QR code with its candidate charsets, whether FNC1 leads it and the error
 * correction level, so they travel together as one value.
 */
package qrcode;

import com.google.zxing.common.ECIEncoderSet;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

/**
 * The text a QR code is built from, with the charsets it may be encoded in, whether FNC1 leads it
 * and the error correction level.
 */
public final class InputText {
    public final String text;
    public final ECIEncoderSet charsets;
    public final boolean fnc1;
    public final ErrorCorrectionLevel errorLevel;

    /**
     * Stores each argument as given, without any checks.
     */
    public InputText(String text, ECIEncoderSet charsets, boolean fnc1, ErrorCorrectionLevel errorLevel) {
        this.text = text;
        this.charsets = charsets;
        this.fnc1 = fnc1;
        this.errorLevel = errorLevel;
    }
}
