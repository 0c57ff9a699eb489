/*
 * Runs a foreground service that lets up to four phones act as game pads through a small HTTP and
 * WebSocket server on port 8090, takes game files uploaded from a phone, and routes each pad's
 * input. Static fields hold the state that activities, server threads and the background loop
 * share: the running game, the pad slots and the live instance. Each phone's WebSocket thread
 * claims a slot, and its "in" messages reach sendSlotReport through the main thread. Every state
 * change goes through refreshState, which updates the notification, the TV screen and the phones.
 */
package com.lanverix.tv;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import app.emulator.ActivityHolder;
import app.emulator.Console;
import app.emulator.ConsoleCatalog;
import app.emulator.DispatchTask;
import app.emulator.ForegroundNotifier;
import app.emulator.GameActivityTask;
import app.emulator.GameFileUtils;
import app.emulator.GamepadSlot;
import app.emulator.HttpRequest;
import app.emulator.KeyInjectTask;
import app.emulator.PadEvent;
import app.emulator.PadStateTask;
import app.emulator.PadTask;
import app.emulator.ScreenRefreshRunnable;
import app.emulator.UsbStorage;
import app.emulator.WorkerTask;
import app.session.WsSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serviço em primeiro plano: celulares como controles (porta 8090), envio de jogos pelo celular e
 * os controles no RetroArch.
 */
public class PadService extends Service {

    /**
     * While non-null and not paused, pad input goes straight to the engine rather than to HID or
     * key injection.
     */
    public static volatile GameActivity activeGame;
    /**
     * When set, it replaces the pad count in the notification and is sent to phones as "label".
     */
    public static volatile String pendingLabel;
    /**
     * Index is the player number minus one. A slot stays filled after its phone leaves, with
     * binding null, so its token can reclaim it. Every access synchronizes on this array.
     */
    public static final GamepadSlot[] padSlots = new GamepadSlot[4];
    public static final CopyOnWriteArraySet<ActivityHolder> activities = new CopyOnWriteArraySet<>();
    /** retroarch.cfg defaults for the phones' HID pads; the menu button is HID button 6 (BUTTON_Z). */
    public static final String[][] defaultSettings = {
        {"input_autodetect_enable", "true"},
        {"input_max_users", "4"},
        {"all_users_control_menu", "true"},
        {"input_menu_toggle_btn", "101"}
    };
    /** Keys that the phone's D-pad, B, A and Y send in the TV's screens, by state bit. */
    public static final int[] MENU_KEYS = {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_BUTTON_Y};
    public static volatile PadService instance;
    public static volatile String gameTitle;
    /**
     * True while RetroArch runs the game, so pads are reported as HID devices.
     */
    public static volatile boolean externalGame;

    public ServerSocket serverSocket;
    public Instrumentation instrumentation = new Instrumentation();
    /**
     * Written in onDestroy and polled by the loop in runBackground, hence volatile.
     */
    public volatile boolean destroyed;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Last menu-key bits per slot index, so only bits that flipped inject a press or release.
     */
    public final int[] menuKeys = new int[4];
    /**
     * A single daemon thread, so broadcasts and key injections run in submission order and never
     * keep the process alive.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "pad-worker");
        t.setDaemon(true);
        return t;
    });

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The "pads" channel must exist before startForeground posts notice(), which builds on it.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("pads", "Controles", NotificationManager.IMPORTANCE_LOW));
        ForegroundNotifier.startForeground(this, notice());
        new Thread(new PadTask(this, 3), "pad-service").start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Set first so the background loop stops at its next one-second check.
        destroyed = true;
        // Cleared only if it still points here, so a newer instance stays reachable.
        if (instance == this) instance = null;
        closeServer();
        super.onDestroy();
    }

    public void closeServer() {
        try {
            // Closing the socket makes any accept blocked on it fail with an exception.
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    /** The service thread: the server, the RetroArch setup, then the stale-pad pass every second. */
    public static void runBackground(PadService service) {
        Thread server = new Thread(new PadTask(service, 1), "pad-server");
        server.setDaemon(true);
        server.start();
        // The setup pass runs only when RetroArch is installed.
        if (MainActivity.installedRetroArch(service) != null) new PadTask(service, 0).run();
        while (!service.destroyed) {
            new PadTask(service, 2).run();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt ends the loop like destroy does; the server is still closed below.
                break;
            }
        }
        service.closeServer();
    }

    // ------------------------------------------------------------- state

    public static GamepadSlot[] slots() {
        // Callers get a snapshot they can iterate without the lock; the slot objects themselves
        // stay shared.
        synchronized (padSlots) {
            return padSlots.clone();
        }
    }

    /** Pads that hold a slot, connected or waiting to reconnect. */
    public static int padCount() {
        int n = 0;
        // Counts slots held by absent phones too, since they keep their entry.
        for (GamepadSlot slot : slots()) if (slot != null) n++;
        return n;
    }

    /** Phones connected now. */
    public static int playerCount() {
        int n = 0;
        for (GamepadSlot slot : slots()) if (slot != null && slot.binding != null) n++;
        return n;
    }

    public static String getJoinUrl() {
        String ip = "127.0.0.1";
        try {
            // Takes the first IPv4 address of the first interface that is up and not loopback, in
            // platform order.
            search:
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isLoopback() || !ni.isUp()) continue;
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        ip = address.getHostAddress();
                        break search;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "http://" + ip + ":8090/";
    }

    /** What the in-game QR shows: the page that joins a phone. */
    public static String pairingPayload() {
        return getJoinUrl();
    }

    public static String systemsJson() {
        JSONArray list = new JSONArray();
        try {
            for (Console console : ConsoleCatalog.consoles) {
                // If a put throws, the consoles added so far are still returned.
                list.put(new JSONObject().put("id", console.id).put("name", console.name));
            }
        } catch (JSONException ignored) {
        }
        return list.toString();
    }

    public static void refresh() {
        PadService service = instance;
        if (service != null) service.refreshState();
    }

    /** Records the game that runs now and tells the phones; external is RetroArch, where the pads go out as HID. */
    public static void launchGame(String sys, String title, boolean external) {
        gameTitle = title;
        externalGame = external;
        refresh();
    }

    public Notification notice() {
        int pads = padCount();
        // pendingLabel wins; otherwise zero pads show the scan hint, and two slots give "2/4
        // controles conectados".
        String text = pendingLabel != null ? pendingLabel
                : pads == 0 ? "Escaneie o QR code na TV para usar o celular como controle."
                : pads + "/4 controles conectados";
        return new Notification.Builder(this, "pads").setSmallIcon(getApplicationInfo().icon)
                .setContentTitle("Sofá Play").setContentText(text).setOngoing(true).build();
    }

    /** The notification, the TV's pad count and page, and the state sent to every phone. */
    public void refreshState() {
        getSystemService(NotificationManager.class).notify(2, notice());
        mainHandler.post(new ScreenRefreshRunnable(1));
        // The title goes out only while a game runs in the app or in RetroArch; otherwise phones
        // get an empty "game".
        String game = activeGame != null || externalGame ? gameTitle : null;
        try {
            // Nulls become empty strings, and the message is queued on the worker behind earlier
            // tasks.
            worker.execute(new WorkerTask(1, new JSONObject().put("t", "state").put("players", playerCount())
                    .put("game", game == null ? "" : game).put("label", pendingLabel == null ? "" : pendingLabel).toString()));
        } catch (JSONException ignored) {
        }
    }

    /** A slot's state goes to the running game, to RetroArch's HID pad, or as keys to the TV's screens and the game's menu. */
    public void sendSlotReport(GamepadSlot slot) {
        GameActivity game = activeGame;
        // A paused in-app game falls through to the RetroArch or menu-key paths.
        if (game != null && !game.paused) {
            Engine.setPlayerInput(slot.index, slot.buttons, slot.hat);
        } else if (externalGame) {
            slot.getPad().sendReport(slot.buttons, slot.hat, slot.stickX, slot.stickY);
        } else {
            // Hat bits fill bits 0-3, button bits 0-1 become bits 4-5 and button bit 3 becomes bit
            // 6, matching MENU_KEYS by index; hat 1 with buttons 2 gives 1 | 32 = 33.
            int state = (slot.hat & 15) | (slot.buttons & 3) << 4 | (slot.buttons & 8) << 3;
            int changed;
            // XOR and store share one lock, so two reports for a slot cannot both see the same old
            // state.
            synchronized (menuKeys) {
                changed = state ^ menuKeys[slot.index];
                menuKeys[slot.index] = state;
            }
            for (int bit = 0; bit < MENU_KEYS.length; bit++) {
                // One task per flipped bit, carrying whether it is now set; going from 1 to 33
                // queues only KEYCODE_DPAD_CENTER, pressed.
                if ((changed & 1 << bit) != 0) worker.execute(new KeyInjectTask(this, (state & 1 << bit) != 0, MENU_KEYS[bit]));
            }
        }
    }

    // ------------------------------------------------------------- HTTP

    public static void sendResponse(OutputStream out, int status, String type, byte[] body) throws IOException {
        // Any status besides 200 and 404 is labelled "Bad Request".
        String reason = status == 200 ? "OK" : status == 404 ? "Not Found" : "Bad Request";
        // Connection: close means each connection carries exactly one response.
        out.write(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    public static void handleScan(HttpRequest request, BufferedInputStream in, OutputStream out) throws IOException {
        // The request is ignored; it only queues a screen refresh and answers ok.
        new Handler(Looper.getMainLooper()).post(new ScreenRefreshRunnable(2));
        sendResponse(out, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
    }

    /** The raw body is the file; the query names it and, optionally, its console. */
    public void handleUpload(HttpRequest request, BufferedInputStream in, OutputStream out) throws IOException {
        // Both are required because the body is read by its declared length, not to end of stream.
        String name = GameFileUtils.sanitizeFileName(request.getParam("name"));
        String length = (String) ((HashMap) request.headers).get("content-length");
        if (name.isEmpty() || length == null) {
            sendResponse(out, 400, "application/json", "{\"ok\":false}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Console console = ConsoleCatalog.findById(request.getParam("console"));
        // An explicit console id wins; otherwise the extension decides, and the console may stay
        // null.
        if (console == null) console = ConsoleCatalog.findByExtension(UsbStorage.getExtension(name));
        // Returns null when no game was recognised in the upload.
        File game = GameFileUtils.importUpload(this, in, Long.parseLong(length.trim()), console, name);
        String message = game == null ? "Nenhum jogo reconhecido em " + name : "Jogo recebido: " + game.getName();
        // The message is shown on the TV either way; the game list refreshes only on success.
        mainHandler.post(new DispatchTask(this, message, 4));
        if (game != null) mainHandler.post(new ScreenRefreshRunnable(2));
        try {
            sendResponse(out, game == null ? 400 : 200, "application/json", new JSONObject().put("ok", game != null)
                    .put("message", message).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The phone page, from assets/pad; anything else is 404. */
    public void serveStatic(String path, OutputStream out) throws IOException {
        // "/pad.js" opens the asset "pad/pad.js"; "/" opens index.html.
        String name = path.equals("/") ? "index.html" : path.substring(1);
        // Buffered whole because sendResponse needs the length before the headers.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = getAssets().open("pad/" + name)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        } catch (IOException missing) {
            // A missing asset, or a read failing part way, answers 404.
            sendResponse(out, 404, "text/plain; charset=utf-8", "404".getBytes(StandardCharsets.UTF_8));
            return;
        }
        sendResponse(out, 200, name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream", body.toByteArray());
    }

    // ------------------------------------------------------------- phones

    /** The phone's slot: its old one by token, or a free one; null when four pads hold them all. */
    public GamepadSlot claimSlot(String token, WsSession session) {
        long now = SystemClock.uptimeMillis();
        synchronized (padSlots) {
            for (GamepadSlot slot : padSlots) {
                // An empty token never matches, so a phone without one always gets a new slot.
                if (slot != null && !token.isEmpty() && token.equals(slot.token)) {
                    // A reconnect with a known token closes the older connection and keeps the
                    // player number and token.
                    if (slot.binding != null) slot.binding.close();
                    slot.binding = session;
                    slot.lastReportTime = now;
                    return slot;
                }
            }
            // Only null entries are free, so four slots held by absent phones give null.
            for (int i = 0; i < padSlots.length; i++) {
                if (padSlots[i] == null) {
                    // The random token goes to the phone in the welcome message so it can reclaim
                    // this slot.
                    GamepadSlot slot = new GamepadSlot(this, i, "Jogador " + (i + 1), UUID.randomUUID().toString());
                    slot.binding = session;
                    slot.lastReportTime = now;
                    padSlots[i] = slot;
                    return slot;
                }
            }
        }
        return null;
    }

    /** Runs while the phone stays: it returns when the phone leaves or goes silent. */
    public void handleWebSocket(Socket socket, HttpRequest request, BufferedInputStream in, OutputStream out) throws IOException {
        WsSession session = new WsSession(socket, in, out);
        if (!session.handshake(request)) return;
        // The page sends something every few seconds; a phone silent for 20 s has gone.
        socket.setSoTimeout(20000);
        GamepadSlot slot = claimSlot(request.getParam("token"), session);
        if (slot == null) {
            session.send("{\"t\":\"full\",\"message\":\"A TV já tem 4 controles.\"}");
            // Opcode 8 is the WebSocket close frame, sent after the "full" notice.
            session.sendFrame(8, new byte[0]);
            return;
        }
        try {
            session.send(new JSONObject().put("t", "welcome").put("player", slot.index + 1).put("token", slot.token).toString());
            refreshState();
            // A malformed message throws JSONException, which ends the connection through the
            // catch below.
            for (String message; (message = session.read()) != null; ) onMessage(slot, session, new JSONObject(message));
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            synchronized (padSlots) {
                // After a reconnect with the same token, claimSlot has already bound the new
                // session, which must not be cleared here.
                if (slot.binding == session) {
                    slot.binding = null;
                    slot.lastReportTime = SystemClock.uptimeMillis();
                }
            }
            // Runs on every exit path, so the count drops as soon as the phone leaves.
            refreshState();
        }
    }

    /** in: the pad's state; menu and exit: the running game; qr: the join QR for a friend. */
    public void onMessage(GamepadSlot slot, WsSession session, JSONObject message) {
        // A missing type gives "", which matches no branch and is ignored.
        String type = message.optString("t");
        GameActivity game = activeGame;
        if (type.equals("in")) {
            // Missing buttons and hat default to 0, stick axes to 128; the event is handled on the
            // main thread.
            mainHandler.post(new DispatchTask(slot, new PadEvent(message.optInt("b"), message.optInt("h"),
                    message.optInt("x", 128), message.optInt("y", 128)), 6));
        } else if (type.equals("menu")) {
            if (game != null) {
                game.runOnUiThread(new GameActivityTask(game, 4));
            } else if (externalGame) {
                // For RetroArch the two tasks run back to back on this connection thread, true
                // then false.
                new PadStateTask(true).run();
                new PadStateTask(false).run();
            }
        } else if (type.equals("exit")) {
            // Does nothing with RetroArch or with no game.
            if (game != null) game.runOnUiThread(new GameActivityTask(game, 2));
        } else if (type.equals("qr")) {
            // The QR encodes the same join URL the TV shows.
            session.send(GameFileUtils.buildQrJson(pairingPayload()));
        }
    }
}
