package app.emulator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** Um fluxo lógico multiplexado por uma única {@link AdbConnection}. */
public final class AdbStream {
    
    public final AdbConnection connection;
    /** Identificador do lado local, estável por toda a vida do fluxo (roteia A_WRTE/A_CLSE). */
    public final int localId;
    /**
     * Written by the reader thread on the first OKAY; it stays zero until then.
     */
    public volatile int remoteId;
    public final CountDownLatch openLatch;
    /** Créditos de escrita: começa em 0, ganha um a cada A_OKAY e gasta um a cada A_WRTE enviado. */
    public final Semaphore writePermits;
    public final LinkedBlockingQueue<byte[]> incoming;
    public volatile boolean closed;
    
    public AdbStream(AdbConnection connection, int localId) {
        this.connection = connection;
        this.openLatch = new CountDownLatch(1);
        this.writePermits = new Semaphore(0);
        this.incoming = new LinkedBlockingQueue<>();
        this.localId = localId;
    }
    
    public final void close() {
        // Closing twice, or after a remote CLSE, sends nothing more.
        if (closed) return;
        closed = true;
        connection.streams.remove(localId);
        try {
            // Send failures are ignored, since the stream is already unregistered locally.
            connection.sendPacket(AdbConnection.A_CLSE, localId, remoteId, null);
        } catch (IOException ignored) {
        }
    }
    
    public final String readAll() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The 30 s deadline covers the whole read, not each chunk. On timeout, the partial output
        // is returned.
        long deadline = System.currentTimeMillis() + 30000;
        try {
            while (true) {
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) break;
                byte[] part = incoming.poll(wait, TimeUnit.MILLISECONDS);
                // This is an identity check, so only the shared EMPTY sentinel marks the end, not
                // any zero-length array.
                if (part == null || part == AdbConnection.EMPTY) break;
                out.write(part);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        // The stream is closed once reading ends without an interrupt.
        close();
        return out.toString("UTF-8");
    }
    
    public final void write(String text) throws IOException {
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        try {
            // Sem crédito, aguarda até 5 s que o remoto confirme o pacote anterior.
            if (closed || !writePermits.tryAcquire(5, TimeUnit.SECONDS)) {
                throw new IOException("stream closed");
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        // Each call sends the whole text as a single WRTE packet and spends one credit.
        connection.sendPacket(AdbConnection.A_WRTE, localId, remoteId, payload);
    }
}
