/*
 * Pairs a game file with its console and a display title from UsbStorage.cleanTitle; cover starts
 * null and can be set later.
 */
package app.emulator;

import java.io.File;

public final class GameEntry {
    public final File file;
    public final Console platform;
    public File cover;
    public final String title;

    public GameEntry(File file, Console console) {
        this.file = file;
        this.platform = console;
        this.title = UsbStorage.cleanTitle(file.getName());
    }
}
