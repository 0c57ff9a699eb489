/*
 * Speaks WebSocket framing on a socket already past its HTTP request. handshake() must answer the
 * upgrade first; after that, read() returns whole text messages while send() writes text frames.
 * sendFrame() is synchronized so frames written from several threads never interleave, and closed,
 * once set by close(), makes every later send fail.
 */
package app.session;

import android.util.Base64;

import app.emulator.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;

/** Um celular conectado por WebSocket (RFC 6455) sobre o socket da requisição HTTP. */
public final class WsSession {
    public static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    public final Socket socket;
    public final DataInputStream input;
    public final OutputStream output;
    public volatile boolean closed;

    public WsSession(Socket socket, InputStream input, OutputStream output) {
        this.socket = socket;
        this.input = new DataInputStream(input);
        this.output = output;
    }

    /** Answers the upgrade with 101; false, after a 400, when the request has no key. */
    public boolean handshake(HttpRequest request) throws IOException {
        String key = (String) ((HashMap) request.headers).get("sec-websocket-key");
        if (key == null) {
            output.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return false;
        }
        String accept;
        try {
            // The accept value is the Base64 of the SHA-1 of the client's key with GUID appended,
            // as the handshake requires.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes(StandardCharsets.US_ASCII));
            accept = Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IOException(e);
        }
        output.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        output.flush();
        return true;
    }

    /**
     * Next text message, its fragments joined; pings are answered on the way. Null once the phone
     * closes.
     */
    public String read() throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            int b0 = input.readUnsignedByte();
            int b1 = input.readUnsignedByte();
            int opcode = b0 & 0x0F;
            // The 7-bit length is the size itself up to 125; 126 means a 2-byte length follows,
            // and 127 means an 8-byte one follows.
            long length = b1 & 0x7F;
            if (length == 126) length = input.readUnsignedShort();
            else if (length == 127) length = input.readLong();
            // Frames above 1 << 20 bytes, 1048576, are refused before their buffer is allocated.
            if (length > 1 << 20) throw new IOException("frame too big");
            byte[] mask = new byte[4];
            // An unmasked frame leaves the mask at zero, so the XOR below keeps its bytes as they
            // are.
            if ((b1 & 0x80) != 0) input.readFully(mask);
            byte[] payload = new byte[(int) length];
            input.readFully(payload);
            // i & 3 cycles through mask bytes 0, 1, 2 and 3 over and over.
            for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i & 3];
            if (opcode == 8) {
                sendFrame(8, payload);
                close();
                return null;
            } else if (opcode == 9) {
                // A ping is answered with a pong carrying the same payload; other control opcodes
                // are skipped.
                sendFrame(10, payload);
            } else if (opcode == 0 || opcode == 1 || opcode == 2) {
                message.write(payload);
                // Fragments pile up until a frame with the FIN bit arrives, and then the whole
                // message is decoded as UTF-8.
                if ((b0 & 0x80) != 0) return message.toString("UTF-8");
            }
        }
    }

    /** Sends a text message; a failed write closes the session. */
    public void send(String text) {
        try {
            sendFrame(1, text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            close();
        }
    }

    public synchronized void sendFrame(int opcode, byte[] payload) throws IOException {
        if (closed) throw new IOException("closed");
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x80 | opcode);
        if (payload.length < 126) {
            // frame.write keeps only the low 8 bits, so a 300-byte payload gets 126, then 1 and
            // 44.
            frame.write(payload.length);
        } else if (payload.length < 65536) {
            frame.write(126);
            frame.write(payload.length >> 8);
            frame.write(payload.length);
        } else {
            frame.write(127);
            // Eight bytes of length, most significant first.
            for (int shift = 56; shift >= 0; shift -= 8) frame.write((int) ((long) payload.length >> shift));
        }
        frame.write(payload);
        // The frame goes out in one write, so no other sender's bytes can land inside it.
        output.write(frame.toByteArray());
        output.flush();
    }

    public void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
