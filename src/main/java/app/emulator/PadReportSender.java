/*
 * Turns pad state into one JSON report line per change and queues it for a daemon thread named
 * "pad-<slot>", which the constructor starts with a WorkerTask given this sender. sendReport is
 * synchronized, so lastReport and the order of queued lines stay consistent across callers. A
 * report equal to the previous one is dropped. The queue is unbounded, so offer never fails.
 */
package app.emulator;

import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;

public final class PadReportSender {

    public static final int[] HAT_TABLE = {8, 0, 4, 8, 6, 7, 5, 6, 2, 1, 3, 2, 8, 0, 4, 8};

    public final Context appContext;
    public final int slot;
    public final LinkedBlockingQueue queue = new LinkedBlockingQueue();
    public volatile boolean active;
    public String lastReport = "";
    public volatile boolean stopped;

    public PadReportSender(Context context, int slot) {
        this.appContext = context.getApplicationContext();
        this.slot = slot;
        Thread worker = new Thread(new WorkerTask(2, this), "pad-" + slot);
        worker.setDaemon(true);
        worker.start();
    }

    public final synchronized void sendReport(int buttons, int hat, int lx, int ly) {
        // While active, the d-pad is reported as the left stick instead of the hat.
        if (active && hat != 0) {
            // Bits 4 and 8 pick full left or right, and bits 1 and 2 pick full up or down; for
            // example, hat 5 gives lx 0 and ly 0.
            if ((hat & 4) != 0) {
                lx = 0;
            } else if ((hat & 8) != 0) {
                lx = 255;
            } else {
                lx = 128;
            }
            if ((hat & 1) != 0) {
                ly = 0;
            } else if ((hat & 2) != 0) {
                ly = 255;
            } else {
                ly = 128;
            }
            hat = 0;
        }
        // buttons is split into its low and second bytes, with higher bits dropped. The hat value
        // indexes HAT_TABLE as hat & 15, and the last two axes are fixed at 128.
        String report = "{\"id\":1,\"command\":\"report\",\"report\":[" +
                (buttons & 255) +
                "," +
                ((buttons >> 8) & 255) +
                "," +
                HAT_TABLE[(hat & 15)] +
                "," +
                lx +
                "," +
                ly +
                "," +
                128 +
                "," +
                128 +
                "]}\n";
        if (report.equals(lastReport)) return;
        lastReport = report;
        queue.offer(report);
    }

}
