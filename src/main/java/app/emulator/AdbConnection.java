package app.emulator;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

/**
 * Cliente mínimo do protocolo ADB sobre TCP (127.0.0.1:5555). Uma única
 * conexão autenticada multiplexa vários fluxos.
 */
public final class AdbConnection {
    /**
     * Preenchimento PKCS#1 v1.5 seguido do DigestInfo de SHA-1 (236 bytes).
     * Somado ao token de 20 bytes do adbd, forma o bloco de 256 bytes assinado
     * com a chave RSA de 2048 bits.
     */
    public static final byte[] RSA_PADDING;
    static {
        byte[] digestInfo = {
                0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14
        };
        RSA_PADDING = new byte[256 - 20];
        RSA_PADDING[0] = 0;
        RSA_PADDING[1] = 1;
        Arrays.fill(RSA_PADDING, 2, RSA_PADDING.length - digestInfo.length - 1, (byte) 0xFF);
        RSA_PADDING[RSA_PADDING.length - digestInfo.length - 1] = 0;
        System.arraycopy(digestInfo, 0, RSA_PADDING, RSA_PADDING.length - digestInfo.length, digestInfo.length);
    }


    static final int A_CNXN = 'C' | ('N' << 8) | ('X' << 16) | ('N' << 24);
    static final int A_AUTH = 'A' | ('U' << 8) | ('T' << 16) | ('H' << 24);
    static final int A_OPEN = 'O' | ('P' << 8) | ('E' << 16) | ('N' << 24);
    static final int A_OKAY = 'O' | ('K' << 8) | ('A' << 16) | ('Y' << 24);
    static final int A_CLSE = 'C' | ('L' << 8) | ('S' << 16) | ('E' << 24);
    static final int A_WRTE = 'W' | ('R' << 8) | ('T' << 16) | ('E' << 24);
    private static final int A_VERSION = 0x01000000;
    private static final int A_MAXDATA = 4096;
    private static final int AUTH_TOKEN = 1;
    private static final int AUTH_SIGNATURE = 2;
    private static final int AUTH_RSAPUBLICKEY = 3;
    public static final byte[] EMPTY = new byte[0];

    public final Context context;
    public final ConcurrentHashMap<Integer, AdbStream> streams = new ConcurrentHashMap<>();
    public int nextId = 1;

    public Socket socket;
    public DataInputStream input;
    public OutputStream output;
    public volatile boolean connected;
    public static AdbConnection instance;

    public AdbConnection(Context context) {
        this.context = context;
    }

    public static synchronized AdbConnection getInstance(Context context) {
        if (instance == null) {
            instance = new AdbConnection(context.getApplicationContext());
        }
        return instance;
    }

    public static byte[] readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    public synchronized void disconnectAll() {
        connected = false;
        for (AdbStream stream : streams.values()) {
            stream.closed = true;
            stream.incoming.offer(EMPTY);
            stream.openLatch.countDown();
        }
        streams.clear();
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }

    public void connect() throws IOException {
        if (connected) return;
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress("127.0.0.1", 5555), 3000);
        socket.setTcpNoDelay(true);
        this.socket = socket;
        this.input = new DataInputStream(socket.getInputStream());
        this.output = socket.getOutputStream();
        try {
            authenticate();
        } catch (IOException rejected) {
            disconnectAll();
            throw rejected;
        }
        connected = true;
        Thread reader = new Thread(new WorkerTask(0, this), "adb-reader");
        reader.setDaemon(true);
        reader.start();
    }

    public void authenticate() throws IOException {
        File privateKeyFile = new File(context.getFilesDir(), "adbkey");
        File publicKeyFile = new File(context.getFilesDir(), "adbkey.pub");
        KeyPair keyPair;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            if (privateKeyFile.exists() && publicKeyFile.exists()) {
                keyPair = new KeyPair(
                        keyFactory.generatePublic(new X509EncodedKeySpec(readFile(publicKeyFile))),
                        keyFactory.generatePrivate(new PKCS8EncodedKeySpec(readFile(privateKeyFile)))
                );
            } else {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                keyPair = generator.generateKeyPair();
                byte[] privateBytes = keyPair.getPrivate().getEncoded();
                try (OutputStream out = new FileOutputStream(privateKeyFile)) {
                    out.write(privateBytes);
                }
                byte[] publicKeyBytes = keyPair.getPublic().getEncoded();
                try (OutputStream out = new FileOutputStream(publicKeyFile)) {
                    out.write(publicKeyBytes);
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] banner = ("host::sofaplay\u0000").getBytes(StandardCharsets.UTF_8);
        sendPacket(A_CNXN, A_VERSION, A_MAXDATA, banner);

        // Assina o primeiro token; se o adbd pedir outro, envia a chave pública.
        // Um novo pedido depois disso significa que a autorização foi recusada.
        boolean signed = false;
        boolean sentPublicKey = false;
        while (true) {
            int[] header = new int[4];
            byte[] payload = readPacket(header);
            if (header[0] == A_CNXN) return;
            if (header[0] == A_AUTH && header[1] == AUTH_TOKEN) {
                if (!signed) {
                    PrivateKey privateKey = keyPair.getPrivate();
                    byte[] signature;
                    try {
                        Cipher signer = Cipher.getInstance("RSA/ECB/NoPadding");
                        signer.init(Cipher.ENCRYPT_MODE, privateKey);
                        signer.update(RSA_PADDING);
                        signature = signer.doFinal(payload);
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                    sendPacket(A_AUTH, AUTH_SIGNATURE, 0, signature);
                    signed = true;
                } else {
                    if (sentPublicKey) {
                        throw new IOException("auth rejected");
                    }
                    RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
                    // Formato RSAPublicKey do AOSP: ilen em words de 32 bits, n0inv = -(n^-1 mod 2^32),
                    // n e rr = 2^(2*ilen*32) mod n em little-endian, e como u32.
                    BigInteger r = BigInteger.ZERO.setBit(32);
                    BigInteger n = publicKey.getModulus();
                    BigInteger rr = BigInteger.ZERO.setBit(256 * 8).modPow(BigInteger.valueOf(2), n);
                    BigInteger n0inv = n.remainder(r).modInverse(r);

                    ByteBuffer keyBuffer = ByteBuffer.allocate(524)
                            .order(ByteOrder.LITTLE_ENDIAN);
                    keyBuffer.putInt(256 / 4);
                    keyBuffer.putInt(n0inv.negate().intValue());
                    byte[] modulusBytes = n.toByteArray();
                    byte[] modulus = new byte[256];
                    for (int i = 0; i < 256; i++) {
                        int src = modulusBytes.length - 1 - i;
                        modulus[i] = src >= 0 ? modulusBytes[src] : 0;
                    }
                    keyBuffer.put(modulus);
                    byte[] rrBytes = rr.toByteArray();
                    byte[] rrLE = new byte[256];
                    for (int i = 0; i < 256; i++) {
                        int src = rrBytes.length - 1 - i;
                        rrLE[i] = src >= 0 ? rrBytes[src] : 0;
                    }
                    keyBuffer.put(rrLE);
                    keyBuffer.putInt(publicKey.getPublicExponent().intValue());

                    String b64 = Base64.encodeToString(keyBuffer.array(), Base64.NO_WRAP);
                    byte[] pub = (b64 + " sofaplay@tv\u0000").getBytes(StandardCharsets.UTF_8);
                    sendPacket(A_AUTH, AUTH_RSAPUBLICKEY, 0, pub);
                    socket.setSoTimeout(90000);
                    sentPublicKey = true;
                }
            }
        }
    }

    public final synchronized AdbStream open(String query) throws IOException {
        connect();
        AdbStream stream = new AdbStream(this, nextId++);
        streams.put(stream.localId, stream);
        sendPacket(A_OPEN, stream.localId, 0, (query + "\u0000").getBytes(StandardCharsets.UTF_8));
        try {
            if (!stream.openLatch.await(5, TimeUnit.SECONDS) || stream.closed) {
                stream.close();
                throw new IOException("open failed: " + query);
            }
        } catch (InterruptedException e) {
            stream.close();
            throw new IOException(e);
        }
        return stream;
    }

    public final String shell(String command) {
        try {
            return open("shell:" + command).readAll();
        } catch (IOException e) {
            return "";
        }
    }

    public byte[] readPacket(int[] header) throws IOException {
        byte[] raw = new byte[24];
        input.readFully(raw);
        ByteBuffer buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        header[0] = buffer.getInt();
        header[1] = buffer.getInt();
        header[2] = buffer.getInt();
        header[3] = buffer.getInt();
        // Checksum e magic não são conferidos.
        byte[] payload = new byte[header[3]];
        input.readFully(payload);
        return payload;
    }

    public final void sendPacket(int cmd, int arg0, int arg1, byte[] payload) throws IOException {
        int length = payload == null ? 0 : payload.length;
        int checksum = 0;
        for (int i = 0; i < length; i++) {
            checksum += payload[i] & 0xFF;
        }
        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(cmd).putInt(arg0).putInt(arg1).putInt(length).putInt(checksum).putInt(~cmd);

        OutputStream out = output;
        if (out == null) throw new IOException("not connected");
        // Cabeçalho e payload saem juntos, sem intercalar com pacotes de outros fios.
        synchronized (out) {
            out.write(header.array());
            if (length > 0) out.write(payload);
            out.flush();
        }
    }
}
