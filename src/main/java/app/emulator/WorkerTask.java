package app.emulator;

import android.util.Log;

import app.session.WsSession;

import com.lanverix.tv.PadService;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Corpo de {@code Runnable} compartilhado por vários fios. O papel é
 * escolhido por {@link #kind} em um único {@link #run()}.
 */
public final class WorkerTask implements Runnable {

    /** Papel 0: leitura dos pacotes da conexão ADB; papel 1: envio de uma mensagem a todas as sessões; demais: fluxo HID de um controle. */
    public final int kind;
    /** Objeto do papel: a conexão, a mensagem ou o controle. */
    public final Object payload;
    
    public WorkerTask(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                AdbConnection source = (AdbConnection) payload;
                try {
                    // Clears the 90 s timeout set during authentication, so the reader now blocks
                    // indefinitely between packets.
                    source.socket.setSoTimeout(0);
                    while (true) {
                        int[] header = new int[4];
                        byte[] data = source.readPacket(header);
                        // header[2] is the local id. Packets for unknown or already removed
                        // streams are dropped; a late OKAY to an open given up is closed on the
                        // device.
                        AdbStream stream = source.streams.get(header[2]);
                        if (stream == null) {
                            if (header[0] == AdbConnection.A_OKAY)
                                source.sendPacket(AdbConnection.A_CLSE, header[2], header[1], null);
                            continue;
                        }
                        switch (header[0]) {
                            case AdbConnection.A_OKAY:
                                // The first OKAY answers OPEN and carries the remote id. Every
                                // OKAY also grants one write credit.
                                stream.remoteId = header[1];
                                stream.openLatch.countDown();
                                stream.writePermits.release();
                                break;
                            case AdbConnection.A_WRTE:
                                stream.incoming.offer(data);
                                // Each received WRTE is acknowledged, or the remote side stops
                                // sending on this stream.
                                source.sendPacket(AdbConnection.A_OKAY, stream.localId, header[1], null);
                                break;
                            case AdbConnection.A_CLSE:
                                stream.closed = true;
                                source.streams.remove(stream.localId);
                                // The EMPTY sentinel ends readAll. Counting down the latch wakes
                                // an open() still waiting, which then sees closed.
                                stream.incoming.offer(AdbConnection.EMPTY);
                                stream.openLatch.countDown();
                                break;
                        }
                    }
                } catch (IOException dropped) {
                    // Any read error ends this thread and wakes every stream waiting on the
                    // connection.
                    source.disconnectAll();
                }
                break;
            case 1:
                String message = (String) payload;
                for (GamepadSlot slot : PadService.slots()) {
                    WsSession binding = slot == null ? null : slot.binding;
                    if (binding != null) {
                        binding.send(message);
                    }
                }
                break;
            default:
                PadReportSender sender = (PadReportSender) payload;
                // stopped is set when the slot is removed. Until then, a failed HID stream is
                // reopened.
                while (!sender.stopped) {
                    AdbStream stream = null;
                    try {
                        stream = AdbConnection.getInstance(sender.appContext)
                                .open("shell:hid -");
                        stream.write("{\"id\":1,\"command\":\"register\",\"name\":\"Sofa Play Pad "
                                + sender.slot + "\",\"vid\":4617,\"pid\":21072,\"bus\":\"usb\","
                                + "\"descriptor\":[5,1,9,5,161,1,5,9,25,1,41,16,21,0,37,1,117,1,149,"
                                + "16,129,2,5,1,9,57,21,0,37,7,53,0,70,59,1,101,20,117,4,149,1,129,66,101,"
                                + "0,117,4,149,1,129,3,9,48,9,49,9,51,9,52,21,0,38,255,0,117,8,149,4,129,"
                                + "2,192]}\n");
                        // Descarta os informes enfileirados e reenvia o último estado conhecido.
                        Thread.sleep(1000);
                        sender.queue.clear();
                        if (!sender.lastReport.isEmpty()) stream.write(sender.lastReport);
                        while (!sender.stopped) {
                            // The one-second poll means stopped is rechecked at least once a
                            // second, even with no reports.
                            String f = (String) sender.queue.poll(1, TimeUnit.SECONDS);
                            if (f != null) stream.write(f);
                        }
                    } catch (Exception dropped) {
                        Log.w("LanveRixPad", "pad " + sender.slot + ": " + dropped);
                        try {
                            // Waits 2 s before retrying. An interrupt only shortens the wait and
                            // does not stop the loop.
                            Thread.sleep(2000);
                        } catch (InterruptedException ignored) {
                        }
                    } finally {
                        // The stream is closed on every pass, whether it failed or stopped
                        // cleanly.
                        if (stream != null) stream.close();
                    }
                }
                break;
        }
    }
}
