/*
 * Moves game files, updates and QR codes in and out of the app. An incoming stream goes through
 * importUpload, which writes it to disk with writeStreamToFile. For archives, detectConsole picks
 * a console when none is given, and extractArchive unpacks the archive with copyWithLimit under a
 * 2 GiB total, letting RomPicker choose the file to return. openConnection opens and status-checks
 * the HTTP requests of downloadBytes and installApk; installApk streams an APK into a
 * PackageInstaller session and posts progress to the main thread. createQrMatrix feeds both
 * renderQrBitmap, which draws a bitmap, and buildQrJson, which packs the modules into JSON.
 */
package app.emulator;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.Base64;

import com.lanverix.tv.UpdateReceiver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

public abstract class GameFileUtils {
    // Server base URLs
    public static final String[] mirrorUrls = {"https://couchgames.example/", "https://couchgames-mirror.example/"};

    // Renders a QR code as a bitmap
    public static Bitmap renderQrBitmap(String text, int targetSize) {
        // Create QR
        BitMatrix matrix = createQrMatrix(text);
        // The matrix is square with one cell per module. Integer division picks the largest whole
        // scale that fits targetSize: 25 modules and a 300 px target give scale 12 and a 300 px
        // image, while 29 modules give scale 10 and 290 px. A target smaller than the matrix still
        // gets scale 1.
        int size = matrix.getWidth();
        int scale = Math.max(1, targetSize / size);
        // One pixel per module: black when set, white otherwise
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                pixels[(y * size) + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // Creates QR bitmap
        Bitmap bitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        int scaledSize = size * scale;
        // Filtering is off, so scaling repeats pixels and module edges stay sharp.
        return Bitmap.createScaledBitmap(bitmap, scaledSize, scaledSize, false);
    }

    // Makes a name safe for use as a file name
    public static String sanitizeFileName(String name) {
        // A null name becomes empty. Backslash, slash, colon, the characters * ? " < > | and
        // control characters become underscores, so the result is always a single path component.
        String safeName = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        // Removes any leading periods
        while (safeName.startsWith(".")) {
            safeName = safeName.substring(1);
        }
        // Keeps at most the last 120 characters
        return safeName.length() > 120 ? safeName.substring(safeName.length() - 120) : safeName;
    }

    // Finds the console of the first entry in a .7z or .zip file with a known extension
    public static Console detectConsole(File file) {
        // Any failure, such as a file that is neither a readable .7z nor a readable zip, lands in
        // the outer catch and yields null. A name not ending in .7z, in any letter case, is opened
        // as a zip.
        try {
            // If 7zip file
            if (file.getName().toLowerCase(Locale.US).endsWith(".7z")) {
                SevenZFile.Builder opener = SevenZFile.builder();
                // Raising the decoder memory limit lets archives with large dictionaries open
                // instead of being rejected.
                opener.setMaxMemoryLimitKb(Integer.MAX_VALUE);
                opener.setFile(file);
                // Opens the file
                SevenZFile archive = opener.get();
                try {
                    // Loops through files until one matches a console
                    Iterator it = archive.getEntries().iterator();
                    while (it.hasNext()) {
                        SevenZArchiveEntry entry = (SevenZArchiveEntry) it.next();
                        // Directory entries are skipped. The first file whose extension
                        // findByExtension knows decides the console, and later entries are never
                        // examined.
                        Console console = entry.isDirectory() ? null : ConsoleCatalog.findByExtension(UsbStorage.getExtension(entry.getName()));
                        if (console != null) {
                            archive.close();
                            return console;
                        }
                    }
                    // Closes file
                    archive.close();
                    return null;
                } catch (Throwable th) {
                    // On an error the archive is closed, any close failure is attached as
                    // suppressed, and the original error is rethrown to the outer catch, which
                    // turns it into null.
                    try {
                        archive.close();
                    } catch (Throwable closeError) {
                        th.addSuppressed(closeError);
                    }
                    throw th;
                }
            }
            // If .zip file
            try (ZipFile zipFile = new ZipFile(file)) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                // Loops through files until one matches a console
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    Console console = entry.isDirectory() ? null : ConsoleCatalog.findByExtension(UsbStorage.getExtension(entry.getName()));
                    if (console != null) {
                        return console;
                    }
                }
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    // Downloads the whole response body
    public static byte[] downloadBytes(String url) throws IOException {
        // openConnection has already rejected any status other than 200, so only a successful
        // response body is read here.
        HttpURLConnection connection = openConnection(url);
        try {
            InputStream inputStream = connection.getInputStream();
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads until read stops returning data, holding the whole body in memory. The
                // stream is closed on both the normal and the error path, and the finally always
                // disconnects the connection.
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read > 0) {
                        output.write(buffer, 0, read);
                    } else {
                        byte[] bytes = output.toByteArray();
                        inputStream.close();
                        return bytes;
                    }
                }
            } catch (Throwable th) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Throwable closeError) {
                        th.addSuppressed(closeError);
                    }
                }
                throw th;
            }
        } finally {
            connection.disconnect();
        }
    }

    // Downloads the update APK into an installer session and commits it
    public static void installApk(Context context, HttpRequest source, ProgressReporter task) {
        try {
            // Download file
            HttpURLConnection connection = openConnection((String) source.headers + ((String) source.query));
            // This is -1 when the server sends no length, so the size hint and the percentage
            // below are used only when it is positive.
            long contentLength = connection.getContentLengthLong();
            PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
            // The package name restricts the session to this app.
            PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            sessionParams.setAppPackageName(context.getPackageName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PackageSessionHelper.setNoUserAction(sessionParams);
            }
            if (contentLength > 0) {
                sessionParams.setSize(contentLength);
            }
            int sessionId = packageInstaller.createSession(sessionParams);
            try {
                try (PackageInstaller.Session session = packageInstaller.openSession(sessionId)) {
                    try (InputStream inputStream = connection.getInputStream()) {
                        // A length of -1 tells openWrite that the total size is unknown.
                        try (OutputStream output = session.openWrite("couchgames.apk", 0L, contentLength)) {
                            byte[] buffer = new byte[65536];
                            int lastPercent = -1;
                            long written = 0L;
                            while (true) {
                                int read = inputStream.read(buffer);
                                if (read <= 0) {
                                    break;
                                }
                                output.write(buffer, 0, read);
                                written += read;
                                // Progress is a whole percent of the declared length: 3,276,800 of
                                // 6,553,600 bytes gives 50. With no declared length it stays 0.
                                int percent = contentLength > 0 ? (int) ((written * 100) / contentLength) : 0;
                                // A progress task is posted only when the percent changes, so
                                // there is about one post per percent rather than one per 64 KiB
                                // chunk, and only one post when the length is unknown.
                                if (percent != lastPercent) {
                                    task.activity.mainHandler.post(new ProgressTextTask(task.textView, percent, 1));
                                    lastPercent = percent;
                                }
                            }
                            // fsync forces the written bytes to storage before the stream closes
                            // and the session is committed.
                            session.fsync(output);
                        }
                    }
                    // Commit hands the session to the installer, which reports the outcome with a
                    // broadcast to UpdateReceiver. The session id doubles as the request code, and
                    // from API 31 FLAG_MUTABLE lets the installer add its status extras to the
                    // intent.
                    session.commit(PendingIntent.getBroadcast(context, sessionId, new Intent(context, UpdateReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)).getIntentSender());
                }
            } catch (IOException | RuntimeException e) {
                // An I/O or runtime failure after the session exists abandons it, so no
                // half-written session is left behind, and then surfaces as an IOException.
                packageInstaller.abandonSession(sessionId);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            } finally {
                connection.disconnect();
            }
        } catch (Throwable th) {
            // Every throwable, checked or not, leaves through sneakyThrow, so callers receive the
            // original exception even though the method declares none.
            throw sneakyThrow(th);
        }
    }

    // Imports a file that was uploaded or downloaded
    public static File importUpload(Context context, BufferedInputStream input, long length, Console console, String name) throws IOException {
        // If no console was specified, figures it out from the archive contents
        if (console == null) {
            // With no console given, the data first goes to the .incoming folder so it can be
            // inspected before its destination is known. A file that is not a readable archive
            // makes detectConsole return null, so the file is deleted and null is returned.
            File incoming = writeStreamToFile(input, length, UsbStorage.getRomDir(context, ".incoming"), name);
            Console detected = detectConsole(incoming);
            // If the archive holds no known game
            if (detected == null) {
                incoming.delete();
                return null;
            }
            // The contents go into the detected console's folder, and the temporary archive is
            // deleted whether or not a file was picked. extracted is null if RomPicker kept
            // nothing.
            File extracted = extractArchive(incoming, detected, UsbStorage.getRomDir(context, detected.id));
            incoming.delete();
            return extracted;
        }
        // If console was specified here
        String consoleId = console.id;
        File written = writeStreamToFile(input, length, UsbStorage.getRomDir(context, consoleId), name);
        // Archives are unpacked, except for arcade sets
        if (isArchive(written) && !"arcade".equals(consoleId)) {
            File extracted = extractArchive(written, console, written.getParentFile());
            // The archive is deleted only when extraction picked a file. Otherwise the archive
            // itself is returned, and any extracted files stay beside it.
            if (extracted != null) {
                written.delete();
                return extracted;
            }
        }
        // Returns the file as written
        return written;
    }

    // Writes the stream to a hidden .part file, then renames it into place
    public static File writeStreamToFile(BufferedInputStream input, long remaining, File dir, String name) throws IOException {
        // The folder is created if it is missing. If it still is not a directory afterwards, the
        // write cannot go ahead.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("no dir");
        }
        File target = new File(dir, name);
        // The dot prefix hides the partial file, so game.gba is written as .game.gba.part and an
        // unfinished upload never sits under the final name.
        File partFile = new File(dir, "." + name + ".part"); // Adds .part
        try (OutputStream output = new FileOutputStream(partFile)) {
            byte[] buffer = new byte[262144];
            while (remaining > 0) {
                // Each read asks for no more than the bytes still owed, so nothing past length is
                // taken from the stream. For example, 300000 remaining bytes are read as up to
                // 262144 and then up to 37856.
                int read = input.read(buffer, 0, (int) Math.min(262144L, remaining));
                // The stream ending before length bytes have arrived is an error, and the catch
                // then deletes the partial file; failed writes are handled the same way.
                if (read < 0) {
                    throw new IOException("upload cut short");
                }
                output.write(buffer, 0, read);
                remaining -= read;
            }
        } catch (IOException e) {
            partFile.delete();
            throw e;
        }
        // An existing file with the same name is replaced. If the rename still fails, the .part
        // file remains and an IOException is thrown.
        if (target.exists()) {
            target.delete();
        }
        if (partFile.renameTo(target)) { // Removes .part
            return target;
        }
        throw new IOException("rename");
    }

    // Unpacks an archive into a folder and returns the file picked as the game
    public static File extractArchive(File archive, Console console, File outputDir) throws IOException {
        if (!outputDir.isDirectory() && !outputDir.mkdirs()) {
            throw new IOException("no dir");
        }
        // RomPicker keeps the running byte total shared by all entries and the best file chosen so
        // far. It is given each extracted file in archive order.
        RomPicker romPicker = new RomPicker(console);
        // If 7zip
        if (archive.getName().toLowerCase(Locale.US).endsWith(".7z")) {
            SevenZFile.Builder opener = SevenZFile.builder();
            opener.setMaxMemoryLimitKb(Integer.MAX_VALUE);
            opener.setFile(archive);
            // Opens file for extraction
            SevenZFile sevenZip = opener.get();
            try {
                while (true) {
                    SevenZArchiveEntry entry = sevenZip.getNextEntry();
                    if (entry == null) {
                        break;
                    }
                    if (!entry.isDirectory()) {
                        String entryName = entry.getName();
                        // Only the sanitized last path component is kept, so nothing lands outside
                        // outputDir. Entries with the same name in different folders overwrite one
                        // another, and an entry whose sanitized name is empty is skipped.
                        String safeName = sanitizeFileName(new File(entryName).getName());
                        File target = safeName.isEmpty() ? null : new File(outputDir, safeName);
                        if (target != null) {
                            // Extract
                            romPicker.totalBytes = copyWithLimit(sevenZip.getInputStream(entry), target, romPicker.totalBytes);
                            romPicker.consider(target);
                        }
                    }
                }
            } catch (Throwable th) {
                try {
                    sevenZip.close();
                } catch (Throwable closeError) {
                    th.addSuppressed(closeError);
                }
                throw th;
            }
            sevenZip.close();
        } else {
            // If .zip
            try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(archive))) {
                while (true) {
                    // Loops through files
                    ZipEntry nextEntry = zipInputStream.getNextEntry();
                    if (nextEntry == null) {
                        break;
                    }
                    if (!nextEntry.isDirectory()) {
                        String entryName = nextEntry.getName();
                        String safeName = sanitizeFileName(new File(entryName).getName());
                        File target = safeName.isEmpty() ? null : new File(outputDir, safeName);
                        if (target != null) {
                            // Extract
                            romPicker.totalBytes = copyWithLimit(zipInputStream, target, romPicker.totalBytes);
                            romPicker.consider(target);
                        }
                    }
                }
            }
        }
        // Returns whatever RomPicker holds after the last entry, which may be null.
        return romPicker.best;
    }

    // Copies the stream into the file and returns the running total; fails once it passes 2 GiB
    public static long copyWithLimit(InputStream input, File file, long total) throws IOException {
        byte[] buffer = new byte[262144];
        try (OutputStream output = new FileOutputStream(file)) {
            while (true) {
                int read = input.read(buffer);
                // End of input finishes the copy, and the total is returned so the next entry
                // continues from it.
                if (read <= 0) {
                    return total;
                }
                total += read;
                // The total is checked before writing, so the file never receives the chunk that
                // crosses 2147483648 bytes, while exactly that many is still allowed. For example,
                // 2147400000 plus a 262144-byte read gives 2147662144, which throws and leaves
                // only the earlier bytes in the file.
                if (total > 2147483648L) {
                    break;
                }
                output.write(buffer, 0, read);
            }
            throw new IOException("archive too big");
        }
    }

    public static HttpURLConnection openConnection(String address) throws IOException {
        URL url = new URL(address);
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        // Allows 15 s to connect and 30 s between reads, with caching off so each call reaches the
        // server.
        httpURLConnection.setConnectTimeout(15000);
        httpURLConnection.setReadTimeout(30000);
        httpURLConnection.setUseCaches(false);
        // getResponseCode sends the request, so the returned connection is already open. Any
        // status but 200 is an error, and that connection is closed here.
        int status = httpURLConnection.getResponseCode();
        if (status != 200) {
            httpURLConnection.disconnect();
            throw new IOException("HTTP " + status);
        }
        return httpURLConnection;
    }

    // Makes a QR matrix
    public static BitMatrix createQrMatrix(String text) {
        EnumMap hints = new EnumMap(EncodeHintType.class);
        // A zero margin leaves no quiet zone around the code, and level M error correction is
        // used.
        hints.put(EncodeHintType.MARGIN, 0);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        try {
            // A width and height of 0 make the matrix as small as the data allows, with one cell
            // per module, so callers read the size from the matrix.
            return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);
        } catch (Exception e) {
            // Any encoding failure yields a blank 1x1 matrix, so callers never get null.
            // renderQrBitmap then draws a white square, and buildQrJson packs a single clear bit.
            return new BitMatrix(1, 1);
        }
    }

    // True for .zip and .7z file names
    public static boolean isArchive(File file) {
        String lowerCase = file.getName().toLowerCase(Locale.US);
        return lowerCase.endsWith(".zip") || lowerCase.endsWith(".7z");
    }

    // Encodes the QR matrix as JSON, with the modules packed into base64 bits
    public static String buildQrJson(String text) {
        BitMatrix matrix = createQrMatrix(text);
        int size = matrix.getWidth();
        int cells = size * size;
        // Cells are numbered row by row and packed eight to a byte, rounding up: 21 modules give
        // 441 cells and 56 bytes.
        byte[] bits = new byte[(cells + 7) / 8];
        for (int cell = 0; cell < cells; cell++) {
            if (matrix.get(cell % size, cell / size)) {
                int index = cell >> 3;
                // The first cell of each byte is its highest bit: cell 10 sets the value 128 >> 2
                // = 32 in byte 1.
                bits[index] = (byte) ((128 >> (cell & 7)) | bits[index]);
            }
        }
        // The JSON holds t = "qr", n = the side length, d = the base64 bits and url = the encoded
        // text. Any failure gives "{}".
        try {
            // NO_WRAP keeps line breaks out of the string.
            return new JSONObject().put("t", "qr").put("n", size).put("d", Base64.encodeToString(bits, Base64.NO_WRAP)).put("url", text).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    // Throws any Throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable is rethrown unchanged. T is inferred as
        // RuntimeException at the call site, and the RuntimeException return type lets callers
        // write throw sneakyThrow(th).
        throw (T) thrown;
    }
}
