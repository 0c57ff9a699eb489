/*
 * Runs one of the service's background jobs, chosen by mode. Mode 0 checks that ADB shell access
 * works, publishing pendingLabel through refreshState, then rewrites settings in the config of
 * each RetroArch package that is not running. Mode 1 accepts TCP clients on port 8090 and gives
 * each socket its own daemon thread. Mode 2 clears stuck input and drops idle unbound slots. Any
 * other mode defers to runBackground.
 */
package app.emulator;

import android.os.SystemClock;
import android.util.Log;

import com.lanverix.tv.MainActivity;
import com.lanverix.tv.PadService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Corpo de {@code Runnable} dos fios do {@link PadService}. O papel é
 * escolhido por {@link #mode} em um único {@link #run()}.
 */
public final class PadTask implements Runnable {

    /** Papel 0: configuração dos emuladores via ADB; papel 1: servidor TCP na porta 8090; papel 2: remoção dos controles inativos; demais: {@link PadService#runBackground}. */
    public final int mode;
    public final PadService service;
    
    public PadTask(PadService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                PadService self = service;
                self.refreshState();
                AdbConnection connection = AdbConnection.getInstance(self);
                // shell returns an empty string on any I/O failure, so a refused or unreachable
                // adbd fails this check just like a wrong reply, and the job stops with the
                // permission hint shown.
                if (!connection.shell("echo ok").trim().equals("ok")) {
                    PadService.pendingLabel = "Na TV, toque em PERMITIR na janela \"Depuração\" e reabra o Sofá Play.";
                    self.refreshState();
                    return;
                }
                PadService.pendingLabel = null;
                self.refreshState();
                StringBuilder script = new StringBuilder();
                // Um sed que reescreve cada chave com o valor padrão.
                for (String[] kv : PadService.defaultSettings) {
                    script.append(" -e 's/^").append(kv[0]).append(" = .*/")
                            .append(kv[0]).append(" = \"").append(kv[1]).append("\"/'");
                }
                // Edita somente se o emulador não estiver rodando e o arquivo existir.
                for (String pkg : MainActivity.retroArchPackages) {
                    // pidof prints nothing when no process matches, so a non-empty reply means the
                    // package is running and its config is left alone.
                    if (!connection.shell("pidof " + pkg).trim().isEmpty()) continue;
                    String file = "/storage/emulated/0/Android/data/" + pkg + "/files/retroarch.cfg";
                    connection.shell("[ -f " + file + " ] && sed -i" + script + " " + file);
                }
                break;
            case 1:
                PadService io = service;
                try {
                    io.serverSocket = new ServerSocket();
                    io.serverSocket.setReuseAddress(true);
                    io.serverSocket.bind(new InetSocketAddress(8090));
                    // accept blocks until a client connects. The loop, and with it the job, ends
                    // with the logged IOException, for example when serverSocket is closed from
                    // another thread.
                    while (!io.serverSocket.isClosed()) {
                        Socket socket = io.serverSocket.accept();
                        Thread conn = new Thread(new DispatchTask(io, socket, 5), "pad-conn");
                        conn.setDaemon(true);
                        conn.start();
                    }
                } catch (IOException exit) {
                    Log.w("LanveRixPad", "server stopped: " + exit);
                }
                break;
            case 2:
                PadService pad = service;
                long now = SystemClock.uptimeMillis();
                boolean changed = false;
                synchronized (PadService.padSlots) {
                    for (int i = 0; i < 4; i++) {
                        GamepadSlot slot = PadService.padSlots[i];
                        if (slot == null) continue;
                        // A slot that still reports pressed input but has not polled for over a
                        // second is reset to neutral and sent that report, so a lost client does
                        // not leave buttons held.
                        if ((slot.buttons != 0 || slot.hat != 0)
                                && now - slot.lastPollTime > 1000L) {
                            slot.hat = 0;
                            slot.buttons = 0;
                            slot.stickY = 128;
                            slot.stickX = 128;
                            pad.sendSlotReport(slot);
                        }
                        // Only slots with no session binding and no report for 90 seconds are
                        // removed. The pad is detached under the slot's lock before the array
                        // entry is cleared.
                        if (slot.binding == null && now - slot.lastReportTime > 90000L) {
                            synchronized (slot) {
                                if (slot.pad != null) {
                                    // Setting stopped ends the HID loop for that pad in
                                    // WorkerTask.
                                    slot.pad.stopped = true;
                                }
                                slot.pad = null;
                            }
                            PadService.padSlots[i] = null;
                            changed = true;
                        }
                    }
                }
                if (changed) {
                    pad.refreshState();
                }
                break;
            default:
                PadService.runBackground(service);
                break;
        }
    }
}
