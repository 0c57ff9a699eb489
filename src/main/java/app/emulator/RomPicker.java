/*
 * Chooses the file to launch from candidates passed one at a time to consider. cue and m3u files
 * rank 2; other extensions listed for the console, except zip and 7z, rank 1; the rest rank 0.
 */
package app.emulator;

import java.io.File;

public final class RomPicker {

    public final Console config;
    public int bestRank;
    public File best;
    public long totalBytes;

    public RomPicker(Console config) {
        this.config = config;
    }

    public final void consider(File file) {
        int rank;
        String ext = UsbStorage.getExtension(file.getName());
        if (ext.equals("cue") || ext.equals("m3u")) {
            rank = 2;
        } else if (config.extensions.contains(ext) && !ext.equals("zip") && !ext.equals("7z")) {
            rank = 1;
        } else {
            rank = 0;
        }
        // Only a strictly higher rank replaces best, so the first file of the top rank wins; rank
        // 0 files are never picked, and best stays null if nothing ranks higher.
        if (rank > bestRank) {
            best = file;
            bestRank = rank;
        }
    }
}
