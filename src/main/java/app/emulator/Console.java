package app.emulator;

import java.util.Arrays;
import java.util.HashSet;

public final class Console {
    public final String title;
    public final String coreName;
    public final String systemId;
    public final int sortKey;
    public final String folder;
    public final HashSet extensions;
    public final String coreUrl;
    public final boolean cached;

    public Console(String title, String coreName, String systemId, int sortKey,
                    String folder, String extensions, String coreUrl,
                    boolean cached) {
        this.title = title;
        this.coreName = coreName;
        this.systemId = systemId;
        this.sortKey = sortKey;
        this.folder = folder;
        // Split on commas with no trimming or lowercasing, so entries must be written without
        // spaces, in the same case as the extensions they match.
        this.extensions = new HashSet(Arrays.asList(extensions.split(",")));
        this.coreUrl = coreUrl;
        this.cached = cached;
    }
}
