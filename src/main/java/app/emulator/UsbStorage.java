/*
 * Finds game files and cover images on device storage and answers questions about the games found.
 * getRomDir and getRemovableRoots supply directories to search. scanDirectory walks a directory
 * recursively, putting game files into a map from console id to file list. It sends image files
 * through addToIndex into a map from console id (or "*") to normalized title to image file.
 * cleanTitle, normalizeTitle and getExtension derive the names used at each step, and the instance
 * methods read entriesByPlatform, a map from console id to a list of GameEntry.
 */
package app.emulator;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class UsbStorage {
    public static final String[] rootFolderNames = {"LanveRix", "RetroPlay"};
    public final HashMap entriesByPlatform = new HashMap();
    public final HashSet consolesWithCovers = new HashSet();
    public File rootDir;
    public static final HashSet imageExtensions = new HashSet(Arrays.asList("jpg", "jpeg", "png", "webp"));

    // Lowercase alphanumeric key: strips accents, bracketed tags and a leading or trailing "the".
    public static String normalizeTitle(String title) {
        // NFD splits accented letters, so dropping marks turns "é" into "e". Bracket groups become
        // spaces, "&" becomes "and", and ", the" is dropped anywhere in the title, before
        // non-alphanumerics are removed. For example, "Zelda, The (Europe) & Co" ends as
        // "zeldaandco".
        return Normalizer.normalize(title, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).replaceAll("\\s*[\\(\\[][^\\)\\]]*[\\)\\]]", " ").replace("&", " and ").replaceAll(",\\s*the\\b", " ").replaceAll("^\\s*the\\s+", "").replaceAll("[^a-z0-9]", "");
    }

    /**
     * Indexes files whose extension is in imageExtensions, first by console id ("*" when console
     * is null), then by title key. The first file seen for a key wins, and later duplicates are
     * ignored.
     */
    public static void addToIndex(File file, Console console, HashMap index) {
        String name = file.getName();
        if (name.startsWith(".")) {
            return;
        }
        if (imageExtensions.contains(getExtension(name))) {
            String key = console != null ? console.id : "*";
            Map bucket = (Map) index.get(key);
            if (bucket == null) {
                bucket = new HashMap();
                index.put(key, bucket);
            }
            // A trailing "-N" suffix is dropped so numbered variants share one key.
            String normalizeTitle = normalizeTitle(cleanTitle(name).replaceAll("-\\d{1,2}$", ""));
            // A name made only of punctuation normalizes to an empty key and is skipped, though
            // the console's bucket was already created above.
            if (normalizeTitle.isEmpty()) {
                return;
            }
            // "Mario.png" and "Mario-2.png" both key to "mario", so only the one listed first is
            // stored.
            if (!bucket.containsKey(normalizeTitle)) {
                bucket.put(normalizeTitle, file);
            }
        }
    }

    public static String cleanTitle(String fileName) {
        int cut = fileName.lastIndexOf('.');
        String result;
        // cut > 0 keeps a leading-dot name whole, so ".hidden" is unchanged while "Super_Mario
        // [!].sfc" becomes "Super Mario".
        if (cut > 0) {
            result = fileName.substring(0, cut);
        } else {
            result = fileName;
        }
        String cleanedTitle = result.replaceAll("\\s*[\\(\\[][^\\)\\]]*[\\)\\]]", "").replace('_', ' ').trim();
        // If stripping leaves nothing, as with "(USA).zip", the raw file name including its
        // extension is returned.
        return cleanedTitle.isEmpty() ? fileName : cleanedTitle;
    }

    public static String getExtension(String fileName) {
        int cut = fileName.lastIndexOf('.');
        // No dot gives "", a trailing dot also gives "", and ".png" gives "png" because cut 0
        // passes this check.
        if (cut < 0) {
            return "";
        }
        // A fixed locale keeps the lowercasing the same whatever the device locale.
        return fileName.substring(cut + 1).toLowerCase(Locale.US);
    }

    public static boolean hasStorageAccess(Context context) {
        // From API 30, broad file access means the all-files permission; earlier, it means the
        // write permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    public static File getRomDir(Context context, String folderName) {
        File externalStorageDirectory;
        if (hasStorageAccess(context)) {
            externalStorageDirectory = new File(Environment.getExternalStorageDirectory(), "LanveRix");
        } else {
            // Without broad access, the app-specific external directory is used instead of
            // LanveRix on shared storage.
            externalStorageDirectory = context.getExternalFilesDir(null);
        }
        // Example: folderName "snes" resolves to roms/snes under the chosen base.
        return new File(externalStorageDirectory, "roms/" + folderName);
    }

    public static ArrayList<File> getRemovableRoots(Context context) {
        ArrayList roots = new ArrayList();
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (storageManager == null) {
            return roots;
        }
        for (StorageVolume storageVolume : storageManager.getStorageVolumes()) {
            if (storageVolume.isRemovable()) {
                // Only mounted removable volumes count. Before API 30 the path is built from the
                // volume UUID under /storage/, so a volume without a UUID is skipped. Either way
                // the path must be an existing directory.
                if (Environment.MEDIA_MOUNTED.equals(storageVolume.getState())) {
                    File file;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        file = storageVolume.getDirectory();
                    } else {
                        String uuid = storageVolume.getUuid();
                        if (uuid == null) {
                            file = null;
                        } else {
                            file = new File("/storage/".concat(uuid));
                        }
                    }
                    if (file != null && file.isDirectory()) {
                        roots.add(file);
                    }
                }
            }
        }
        return roots;
    }

    // Walks the tree up to depth 6; folder names matching a console alias set the console for their contents.
    public static void scanDirectory(File directory, int depth, Console platform, HashMap toScan, HashMap toIndex) {
        File[] list = directory.listFiles();
        if (list == null) {
            return;
        }
        // Each recursion adds 1, so from a start of 0 levels 0 through 6 are walked.
        if (depth > 6) {
            return;
        }
        for (File file : list) {
            String name = file.getName();
            if (name.startsWith(".")) {
                continue;
            } else if (name.equals("Android")) {
                continue;
            } else if (name.equals("LOST.DIR")) {
                continue;
            } else if (name.equals("System Volume Information")) {
                continue;
            }
            String extension = getExtension(name);
            // Images are checked before directories, so image files go to the cover index under
            // the current folder's console and are not collected as games.
            if (imageExtensions.contains(extension)) {
                addToIndex(file, platform, toIndex);
            } else if (file.isDirectory()) {
                Console child = null;
                // A folder name like "Mega Drive" is reduced to "megadrive" and compared with each
                // comma-separated alias at [1] of ConsoleCatalog.aliasesById entries. The labeled
                // break stops at the first hit, whose [0] id is looked up.
                String simpleName = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
                if (!simpleName.isEmpty()) {
                    search:
                    for (String[] platformAlias : ConsoleCatalog.aliasesById) {
                        String[] aliases = platformAlias[1].split(",");
                        for (String alias : aliases) {
                            if (alias.equals(simpleName)) {
                                child = ConsoleCatalog.findById(platformAlias[0]);
                                break search;
                            }
                        }
                    }
                }
                // An unmatched folder passes on the parent's console, so a console set high in the
                // tree holds below it until another alias folder overrides it.
                scanDirectory(file, depth + 1, child != null ? child : platform, toScan, toIndex);
            } else {
                // The global extension lookup wins over the folder's console. The folder's own
                // extension list and archive detection are fallbacks, and an archive inside a
                // console folder takes that console without detectConsole being called.
                Console matched = ConsoleCatalog.findByExtension(extension);
                if (matched == null && platform != null && platform.extensions.contains(extension)) {
                    matched = platform;
                }
                if (matched == null && GameFileUtils.isArchive(file)) {
                    matched = platform != null ? platform : GameFileUtils.detectConsole(file);
                }
                if (matched == null) {
                    continue;
                }
                String id = matched.id;
                List existing = (List) toScan.get(id);
                if (existing == null) {
                    existing = new ArrayList();
                    toScan.put(id, existing);
                }
                // Files collect per console id in listing order, in the one toScan map shared by
                // every recursive call.
                existing.add(file);
            }
        }
    }

    /**
     * Returns 0 for an unknown console id.
     */
    public final int countFor(String platform) {
        List entries = (List) this.entriesByPlatform.get(platform);
        return entries == null ? 0 : entries.size();
    }

    /**
     * A linear search over all lists by exact absolute-path string. If a path appears under two
     * consoles, HashMap order decides which entry is returned, and null means no match.
     */
    public final GameEntry findByPath(String path) {
        Iterator it = this.entriesByPlatform.values().iterator();
        while (it.hasNext()) {
            Iterator entryIterator = ((List) it.next()).iterator();
            while (entryIterator.hasNext()) {
                GameEntry entry = (GameEntry) entryIterator.next();
                if (entry.file.getAbsolutePath().equals(path)) {
                    return entry;
                }
            }
        }
        return null;
    }

    public final int totalCount() {
        int total = 0;
        Iterator it = this.entriesByPlatform.values().iterator();
        while (it.hasNext()) {
            total += ((List) it.next()).size();
        }
        return total;
    }
}
