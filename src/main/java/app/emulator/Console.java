/*
 * Holds one console's details as given, except extensions, which become a set split from a comma
 * list.
 */
package app.emulator;

import java.util.Arrays;
import java.util.HashSet;

public final class Console {
    public final String id;
    public final String name;
    public final String shortName;
    public final int color;
    public final String core;
    /**
     * Filled from the comma list; for example, "nes,fds" gives nes and fds.
     */
    public final HashSet extensions;
    public final String biosHint;
    public final boolean cached;

    public Console(String id, String name, String shortName, int color,
                    String core, String extensions, String biosHint,
                    boolean cached) {
        this.id = id;
        this.name = name;
        this.shortName = shortName;
        this.color = color;
        this.core = core;
        // Split on commas with no trimming or lowercasing, so entries must be written without
        // spaces, in the same case as the extensions they match.
        this.extensions = new HashSet(Arrays.asList(extensions.split(",")));
        this.biosHint = biosHint;
        this.cached = cached;
    }
}
