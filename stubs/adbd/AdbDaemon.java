/*
 * Keeps only a single host key, in adb_keys, and checks signatures against that key alone. A real
 * adbd keeps a list of accepted keys and tries the token against each of them.
 */
package adbd;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the TV's adbd (its debugging daemon, a device that can't be had here). It speaks
 * the ADB transport over TCP: CNXN, AUTH (token, signature, public key), OPEN, OKAY, WRTE, CLSE.
 * A token signed with a known key connects; an unknown host's public key is accepted once, as the
 * user's "allow", and kept in adb_keys for the next connections. "shell:" commands run in sh with
 * the device's shared storage (/storage/emulated/0) mapped to a folder; what "hid -" receives is
 * appended to hid.log in that folder.
 */
public final class AdbDaemon implements AutoCloseable {
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            CLSE = 0x45534c43, WRTE = 0x45545257;

    public final File storage;
    public final File keys;
    public final AtomicInteger keysReceived = new AtomicInteger();
    public final ServerSocket server;
    public final SecureRandom random = new SecureRandom();

    static final class Stream {
        final int id, remote;
        final boolean hid;
        final Semaphore credits = new Semaphore(0);

        Stream(int id, int remote, boolean hid) {
            this.id = id;
            this.remote = remote;
            this.hid = hid;
        }
    }

    public AdbDaemon(File storage, int port) throws IOException {
        this.storage = storage;
        this.keys = new File(storage.getParentFile(), "adb_keys");
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket), "adbd-conn").start();
                }
            } catch (IOException closed) {
            }
        }, "adbd");
        accept.setDaemon(true);
        accept.start();
    }

    public File hidLog() {
        return new File(storage, "hid.log");
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    void serve(Socket s) {
        Map<Integer, Stream> streams = new ConcurrentHashMap<>();
        int nextId = 1;
        byte[] token = new byte[20];
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] head = new byte[24];
                in.readFully(head);
                ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                int cmd = h.getInt(), arg0 = h.getInt(), arg1 = h.getInt(), length = h.getInt();
                byte[] data = new byte[length];
                in.readFully(data);
                if (cmd == CNXN || cmd == AUTH && arg0 == 2 && !signedBy(token, data)) {
                    random.nextBytes(token);
                    send(out, AUTH, 1, 0, token);
                } else if (cmd == AUTH && arg0 == 2) {
                    // The version, the 4096-byte max payload and the banner are fixed, whatever
                    // the host's CNXN offered; a real adbd reports its own device properties in
                    // the banner.
                    send(out, CNXN, 0x01000000, 4096, "device::ro.product.name=tv;\0".getBytes(StandardCharsets.UTF_8));
                } else if (cmd == AUTH && arg0 == 3) {
                    // Each new key overwrites adb_keys, minus its trailing NUL, so only the latest
                    // host stays known; a real adbd adds accepted keys to its list.
                    Files.write(keys.toPath(), Arrays.copyOf(data, data.length - 1));
                    keysReceived.incrementAndGet();
                    send(out, CNXN, 0x01000000, 4096, "device::ro.product.name=tv;\0".getBytes(StandardCharsets.UTF_8));
                } else if (cmd == OPEN) {
                    String service = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                    Stream stream = new Stream(nextId++, arg0, service.startsWith("shell:hid "));
                    streams.put(stream.id, stream);
                    send(out, OKAY, stream.id, arg0, null);
                    if (!stream.hid) new Thread(() -> shell(out, stream, service.substring(6)), "adbd-shell").start();
                } else if (cmd == OKAY && streams.containsKey(arg1)) {
                    streams.get(arg1).credits.release();
                } else if (cmd == WRTE && streams.containsKey(arg1)) {
                    Stream stream = streams.get(arg1);
                    if (stream.hid) {
                        try (FileOutputStream log = new FileOutputStream(hidLog(), true)) {
                            log.write(data);
                        }
                    }
                    send(out, OKAY, stream.id, stream.remote, null);
                } else if (cmd == CLSE) {
                    streams.remove(arg1);
                }
            }
        } catch (IOException gone) {
        }
    }

    /** The signature is the PKCS#1 v1.5 block of SHA-1's DigestInfo around the token, raised to the key's private exponent. */
    boolean signedBy(byte[] token, byte[] signature) {
        try {
            String line = new String(Files.readAllBytes(keys.toPath()), StandardCharsets.UTF_8).trim();
            ByteBuffer key = ByteBuffer.wrap(Base64.getDecoder().decode(line.split(" ")[0])).order(ByteOrder.LITTLE_ENDIAN);
            int words = key.getInt();
            key.getInt();
            byte[] modulus = new byte[words * 4];
            key.get(modulus);
            key.position(key.position() + words * 4);
            int exponent = key.getInt();
            for (int i = 0; i < modulus.length / 2; i++) {
                byte b = modulus[i];
                modulus[i] = modulus[modulus.length - 1 - i];
                modulus[modulus.length - 1 - i] = b;
            }
            byte[] block = new byte[modulus.length];
            byte[] digestInfo = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14};
            block[1] = 1;
            Arrays.fill(block, 2, block.length - 20 - digestInfo.length - 1, (byte) 0xFF);
            System.arraycopy(digestInfo, 0, block, block.length - 20 - digestInfo.length, digestInfo.length);
            System.arraycopy(token, 0, block, block.length - 20, 20);
            BigInteger n = new BigInteger(1, modulus);
            return new BigInteger(1, signature).modPow(BigInteger.valueOf(exponent), n).equals(new BigInteger(1, block));
        } catch (Exception noKey) {
            return false;
        }
    }

    void shell(OutputStream out, Stream stream, String command) {
        try {
            Process process = new ProcessBuilder("sh", "-c", command.replace("/storage/emulated/0", storage.getPath()))
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            byte[] output = process.getInputStream().readAllBytes();
            process.waitFor();
            for (int off = 0; off < output.length; off += 4096) {
                send(out, WRTE, stream.id, stream.remote, Arrays.copyOfRange(output, off, Math.min(output.length, off + 4096)));
                // This waits at most five seconds for the host's OKAY and then sends the next
                // chunk anyway, whereas a real adbd holds further writes until that OKAY arrives.
                stream.credits.tryAcquire(5, TimeUnit.SECONDS);
            }
            send(out, CLSE, stream.id, stream.remote, null);
        } catch (Exception ignored) {
        }
    }

    static void send(OutputStream out, int cmd, int arg0, int arg1, byte[] data) throws IOException {
        int length = data == null ? 0 : data.length, sum = 0;
        for (int i = 0; i < length; i++) sum += data[i] & 0xFF;
        ByteBuffer head = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        head.putInt(cmd).putInt(arg0).putInt(arg1).putInt(length).putInt(sum).putInt(~cmd);
        synchronized (out) {
            out.write(head.array());
            if (length > 0) out.write(data);
            out.flush();
        }
    }
}
