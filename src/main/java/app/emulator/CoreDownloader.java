/*
 * Makes sure a native emulator core library exists in the app's private "cores" folder,
 * downloading it on first use and reusing it afterwards. fetchCore builds the download address
 * from baseUrl, the process ABI and the core name. It reads the zip through ProgressInputStream so
 * the listener sees percentages. It writes the first ".so" entry to a ".part" file, which is
 * renamed onto the final name only after it is fully written. coresBySystem maps a system key to
 * the core name passed as core, and "mastersystem" and "gamegear" share one core.
 */
package app.emulator;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class CoreDownloader {

    /**
     * Raw map from system key to core name; keys are unique, values are not.
     */
    public static final HashMap coresBySystem = new HashMap();

    /** Where the cores are fetched from: {@code <baseUrl><abi>/<core>_libretro_android.so.zip}. */
    public static String baseUrl = "https://buildbot.libretro.com/nightly/android/latest/";

    static {
        coresBySystem.put("nes", "fceumm");
        coresBySystem.put("snes", "mednafen_supafaust");
        coresBySystem.put("gb", "gambatte");
        coresBySystem.put("gba", "gpsp");
        coresBySystem.put("mastersystem", "gearsystem");
        coresBySystem.put("gamegear", "gearsystem");
        coresBySystem.put("atari2600", "stella");
        coresBySystem.put("pce", "mednafen_pce_fast");
        coresBySystem.put("ngp", "mednafen_ngp");
        coresBySystem.put("psx", "pcsx_rearmed");
        coresBySystem.put("megadrive", "clownmdemu");
        coresBySystem.put("n64", "mupen64plus_next_gles3");
    }

    public static File fetchCore(Context context, String core, GameActivityRef listener) throws IOException {
        File coreFile = new File(new File(context.getFilesDir(), "cores"), core + "_libretro_android.so");
        // Any non-empty file counts as already installed and is returned with no network access; a
        // failed earlier attempt leaves no file here, because the ".part" copy is deleted in the
        // finally block.
        if (coreFile.exists() && coreFile.length() > 0L)
            return coreFile;
        coreFile.getParentFile().mkdirs();
        // Chosen by the bitness of this process, not of the device, so a 32-bit process on a
        // 64-bit device gets the armeabi-v7a build.
        String abi = android.os.Process.is64Bit() ? "arm64-v8a" : "armeabi-v7a";
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl
                + abi + "/" + core + "_libretro_android.so.zip").openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        int status = conn.getResponseCode();
        // Any status other than 200 fails the call before any file is created.
        if (status != 200) {
            conn.disconnect();
            throw new IOException("HTTP " + status);
        }
        // -1 when the server sends no length; ProgressInputStream then reports no progress.
        long total = conn.getContentLengthLong();
        // The library is written to a temporary file first and moved into place once complete.
        File tempFile = new File(coreFile.getPath() + ".part");
        try {
            try (ZipInputStream zip = new ZipInputStream(
                    new ProgressInputStream(conn.getInputStream(), total, listener))) {
                ZipEntry entry;
                // Entries are scanned in order and the first whose name ends in ".so" is
                // installed; the others are skipped.
                while ((entry = zip.getNextEntry()) != null) {
                    if (!entry.getName().endsWith(".so"))
                        continue;
                    try (OutputStream out = new FileOutputStream(tempFile)) {
                        byte[] buffer = new byte[65536];
                        int n;
                        while ((n = zip.read(buffer)) > 0)
                            out.write(buffer, 0, n);
                    }
                    // renameTo reports failure by returning false rather than throwing, so the
                    // failure is turned into an IOException here.
                    if (!tempFile.renameTo(coreFile))
                        throw new IOException("rename");
                    coreFile.setReadOnly();
                    return coreFile;
                }
            }
            // Reached only when the archive ends without a ".so" entry.
            throw new IOException("no .so in the zip");
        } finally {
            conn.disconnect();
            // After a successful rename the temp path no longer exists, so this delete only
            // removes what a failed run left behind.
            tempFile.delete();
        }
    }
}
