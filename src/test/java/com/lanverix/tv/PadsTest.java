package com.lanverix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.view.KeyEvent;
import android.widget.ImageView;

import app.emulator.GameFileUtils;
import app.emulator.HttpRequest;
import app.emulator.OverlayToggleListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Phones as controllers: a real WebSocket and HTTP client on 127.0.0.1:8090. */
public class PadsTest extends TvTest {
    /**
     * One client is shared by every request and WebSocket in these tests.
     */
    static final HttpClient http = HttpClient.newHttpClient();

    /**
     * Collects the server's messages for a test to read in order; send blocks until the frame has
     * gone out.
     */
    static final class Phone implements WebSocket.Listener {
        final LinkedBlockingQueue<JSONObject> inbox = new LinkedBlockingQueue<>();
        StringBuilder text = new StringBuilder();
        WebSocket socket;

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            // Text may arrive in several parts; only when last is true is the joined text parsed,
            // and malformed JSON fails the test.
            text.append(data);
            if (last) {
                try {
                    inbox.add(new JSONObject(text.toString()));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                text = new StringBuilder();
            }
            // The JDK WebSocket delivers nothing more until the listener asks for it, so each call
            // requests the next message.
            ws.request(1);
            return null;
        }

        /**
         * Skips messages of other types; each poll waits up to 15 seconds, and an empty poll fails
         * the test with the awaited type.
         */
        JSONObject next(String type) throws Exception {
            while (true) {
                JSONObject message = inbox.poll(15, TimeUnit.SECONDS);
                assertNotNull("no " + type, message);
                if (message.getString("t").equals(type)) return message;
            }
        }

        void send(String json) {
            socket.sendText(json, true).join();
        }
    }

    /**
     * An empty token joins as a new player, while a token from an earlier welcome reclaims that
     * player's slot.
     */
    static Phone join(String token) {
        Phone phone = new Phone();
        phone.socket = http.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:8090/ws?token=" + token), phone).join();
        return phone;
    }

    /**
     * GET requests also carry a body publisher, usually an empty array.
     */
    static HttpResponse<String> request(String method, String path, byte[] body) throws Exception {
        return http.send(java.net.http.HttpRequest.newBuilder(URI.create("http://127.0.0.1:8090" + path))
                .method(method, BodyPublishers.ofByteArray(body)).build(), BodyHandlers.ofString());
    }

    @Test
    public void phonesJoinAndDriveTheTvsMenusAndTheGame() throws Exception {
        PadService service = startPads();
        write(new File(gamesDir("nes"), "Zelda.nes"), "rom");
        MainActivity home = startMain();
        keysTo(service, home);
        // Players are numbered from 1 in join order, and the TV tile must show the count out of 4.
        Phone first = join(""), second = join("");
        assertEquals(1, first.next("welcome").getInt("player"));
        assertEquals(2, second.next("welcome").getInt("player"));
        waitFor(() -> "2/4".equals(home.padsTile.getText().toString()));
        home.gameGrid.requestFocus();
        // A press of button value 8 followed by a release must reach the focused grid and mark one
        // favourite.
        first.send("{\"t\":\"in\",\"b\":8,\"h\":0}");
        first.send("{\"t\":\"in\",\"b\":0,\"h\":0}");
        waitFor(() -> home.loadFavorites().size() == 1);

        cachedCore("fceumm");
        GameActivity game = play(gameIntent("nes", write(tmp.newFile("Mario.nes"), "rom")));
        keysTo(service, game);
        JSONObject state = first.next("state");
        while (state.getString("game").isEmpty()) state = first.next("state");
        assertEquals("Jogo", state.getString("game"));
        // Player 2 writes into Engine.inputs[1]; buttons 2 with hat 8 give the mask 256 + 128 =
        // 384.
        second.send("{\"t\":\"in\",\"b\":2,\"h\":8}");
        waitFor(() -> Engine.inputs[1] == (1 << 8 | 1 << 7));
        first.send("{\"t\":\"menu\"}");
        waitFor(() -> game.paused);
        // While paused, hat 8 is pressed and released, then button 2 is pressed and released; this
        // sequence must open the controls layout.
        for (String in : new String[]{"0,\"h\":8", "0,\"h\":0", "2,\"h\":0", "0,\"h\":0"}) second.send("{\"t\":\"in\",\"b\":" + in + "}");
        waitFor(() -> game.controlsLayout != null);
        first.send("{\"t\":\"exit\"}");
        waitFor(game::isFinishing);
    }

    @Test
    public void aReturningPhoneKeepsItsSlotAndAFifthIsTurnedAway() throws Exception {
        startPads();
        String token = null;
        Phone[] phones = new Phone[4];
        for (int i = 0; i < 4; i++) {
            phones[i] = join("");
            JSONObject welcome = phones[i].next("welcome");
            // Only the second phone's token is kept, so that phone can come back later.
            if (i == 1) token = welcome.getString("token");
        }
        assertEquals("A TV já tem 4 controles.", join("").next("full").getString("message"));
        // After the close, three players remain but four pads are still held, because the slot
        // stays reserved for the token.
        phones[1].socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        waitFor(() -> PadService.playerCount() == 3);
        assertEquals(4, PadService.padCount());
        assertEquals(2, join(token).next("welcome").getInt("player"));
    }

    @Test
    public void aSilentPadIsReleasedAfterASecondAndDroppedAfterNinety() throws Exception {
        PadService service = startPads();
        List<KeyEvent> keys = new CopyOnWriteArrayList<>();
        // Replaces instrumentation so that injected key events are recorded instead of sent.
        service.instrumentation = new Instrumentation() {
            @Override
            public void sendKeySync(KeyEvent event) {
                keys.add(event);
            }
        };
        Phone phone = join("");
        phone.next("welcome");
        phone.send("{\"t\":\"in\",\"b\":0,\"h\":2}");
        waitFor(() -> keys.size() == 1);
        assertEquals(KeyEvent.KEYCODE_DPAD_DOWN, keys.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_DOWN, keys.get(0).getAction());

        // After 1.1 seconds with no new input, the held direction must be released and the slot's
        // hat must be reset to 0.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        waitFor(() -> keys.size() == 2);
        assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
        assertEquals(0, PadService.padSlots[0].hat);

        phone.send("{\"t\":\"in\",\"b\":2,\"h\":0}");
        waitFor(() -> keys.size() == 3);
        assertEquals(KeyEvent.KEYCODE_DPAD_CENTER, keys.get(2).getKeyCode());
        phone.socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        waitFor(() -> PadService.playerCount() == 0);
        // Ninety-one seconds after the phone left, its slot must be freed.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(91));
        waitFor(() -> PadService.padSlots[0] == null);
    }

    @Test
    public void gamesArriveFromThePhone() throws Exception {
        startPads();
        MainActivity home = startMain();
        // The console parameter decides the folder: nes/Mario.nes under the external roms
        // directory.
        HttpResponse<String> plain = request("POST", "/api/upload?name=Mario.nes&console=nes", "rom".getBytes());
        assertEquals(200, plain.statusCode());
        File roms = new File(android.os.Environment.getExternalStorageDirectory(), "LanveRix/roms");
        assertTrue(new File(roms, "nes/Mario.nes").isFile());
        waitFor(() -> home.library.countFor("nes") == 1);

        File pack = zip(tmp.newFile("pacote.zip"), "Metroid.gba", "rom");
        // Without a console parameter, the zip is unpacked into the folder of the game it holds; a
        // zip with no game gets a 400 and ok set to false.
        assertEquals(200, request("POST", "/api/upload?name=pacote.zip", Files.readAllBytes(pack.toPath())).statusCode());
        assertTrue(new File(roms, "gba/Metroid.gba").isFile());
        File docs = zip(tmp.newFile("docs.zip"), "leia.txt", "x");
        HttpResponse<String> refused = request("POST", "/api/upload?name=docs.zip", Files.readAllBytes(docs.toPath()));
        assertEquals(400, refused.statusCode());
        assertEquals(false, new JSONObject(refused.body()).getBoolean("ok"));

        write(new File(roms, "snes/Kirby.sfc"), "rom");
        // A file copied into the folder by hand appears in the library only after the scan
        // endpoint is called.
        assertEquals(200, request("POST", "/api/scan", new byte[0]).statusCode());
        waitFor(() -> home.library.countFor("snes") == 1);
        assertEquals("LanveRix", new JSONObject(request("GET", "/api/info", new byte[0]).body()).getString("app"));
        assertEquals(13, new JSONArray(request("GET", "/api/systems", new byte[0]).body()).length());
        assertTrue(request("GET", "/", new byte[0]).body().contains("Enviar jogo para a TV"));
        assertEquals(404, request("GET", "/nada.js", new byte[0]).statusCode());
    }

    @Test
    public void theJoinQrShowsOnTheTvInGameAndOnThePhone() throws Exception {
        startPads();
        MainActivity home = startMain();
        home.consoleList.findViewWithTag("__pads").performClick();
        assertNotNull(((ImageView) home.padsPanel.getChildAt(2)).getDrawable());
        assertNotNull(findText(home.padsPanel, PadService.getJoinUrl()));

        cachedCore("fceumm");
        GameActivity game = play(gameIntent("nes", write(tmp.newFile("Mario.nes"), "rom")));
        game.showMenu();
        // Toggles overlay 1 of the pause menu directly, which must bring up controlsLayout with
        // the QR image as its first child.
        new OverlayToggleListener(game, 1).onClick(null);
        assertNotNull(((ImageView) game.controlsLayout.getChildAt(0)).getDrawable());

        Phone phone = join("");
        phone.send("{\"t\":\"qr\"}");
        JSONObject qr = phone.next("qr");
        assertEquals(GameFileUtils.buildQrJson(PadService.getJoinUrl()), qr.toString());
        // The data holds one bit per module of the n by n grid, packed into bytes: n = 21 gives
        // (441 + 7) / 8 = 56 bytes.
        int n = qr.getInt("n");
        assertEquals((n * n + 7) / 8, android.util.Base64.decode(qr.getString("d"), 0).length);
    }

    /** A masked frame of one fragment; opcode 1 text, 0 continuation, 9 ping, 8 close. */
    static byte[] frame(int opcode, boolean fin, String text) {
        byte[] data = text.getBytes();
        byte[] mask = {7, 1, 9, 3};
        // The 6 header bytes are the opcode byte, the length byte and the 4 mask bytes.
        byte[] out = new byte[6 + data.length];
        out[0] = (byte) ((fin ? 0x80 : 0) | opcode);
        // The length shares a byte with the mask flag, so this form only fits payloads of up to
        // 125 bytes.
        out[1] = (byte) (0x80 | data.length);
        System.arraycopy(mask, 0, out, 2, 4);
        // Each payload byte is XORed with the mask byte at its index modulo 4.
        for (int i = 0; i < data.length; i++) out[6 + i] = (byte) (data[i] ^ mask[i & 3]);
        return out;
    }

    @Test
    public void webSocketFramesAreMaskedFragmentedPingedAndClosed() throws Exception {
        startPads();
        try (Socket socket = new Socket("127.0.0.1", 8090)) {
            OutputStream out = socket.getOutputStream();
            // A hand-written upgrade request, so that the server's handshake and framing can be
            // checked byte by byte.
            out.write(("GET /ws HTTP/1.1\r\nHost: tv\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            String head = "";
            while (!head.endsWith("\r\n\r\n")) head += (char) in.read();
            assertTrue(head.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo="));
            assertTrue(readFrame(in).contains("\"welcome\""));
            // A ping arrives between the first fragment and its continuation; the server must
            // answer it with a pong and still join the fragments into one qr request.
            out.write(frame(1, false, "{\"t\":"));
            out.write(frame(9, true, "oi"));
            out.write(frame(0, true, "\"qr\"}"));
            String reply = readFrame(in);
            while (!reply.equals("pong:oi")) reply = readFrame(in);
            reply = readFrame(in);
            while (!reply.contains("\"qr\"")) reply = readFrame(in);
            // Any other frames before the close reply are skipped.
            out.write(frame(8, true, ""));
            while (!reply.equals("close:")) reply = readFrame(in);
        }
    }

    /** The next server frame (never masked): its text, or "pong:"/"close:" and its payload. */
    static String readFrame(DataInputStream in) throws Exception {
        int b0 = in.readUnsignedByte(), length = in.readUnsignedByte();
        // A length of 126 means the real length follows as 16 bits; other lengths are used as
        // read.
        if (length == 126) length = in.readUnsignedShort();
        byte[] data = new byte[length];
        in.readFully(data);
        String text = new String(data, "UTF-8");
        // The low four bits hold the opcode: 10 marks a pong and 8 a close.
        return (b0 & 15) == 10 ? "pong:" + text : (b0 & 15) == 8 ? "close:" + text : text;
    }

    @Test
    public void requestLinesQueriesAndHeadersParse() throws Exception {
        // Plus signs and %20 both decode to spaces, a bare x gives an empty value, and header
        // names are looked up in lower case with the values trimmed.
        HttpRequest request = HttpRequest.parse(stream("POST /api/upload?name=Mega+Man%202.nes&x&=y&console=nes HTTP/1.1\r\n"
                + "Content-Length: 3\r\nX-Nome:  valor \r\n\r\nrom"));
        assertEquals("POST", request.method);
        assertEquals("/api/upload", request.path);
        assertEquals("Mega Man 2.nes", request.getParam("name"));
        assertEquals("", request.getParam("x"));
        assertEquals("nes", request.getParam("console"));
        assertEquals("valor", ((java.util.HashMap) request.headers).get("x-nome"));
        // A request line with no path and an empty stream both parse to null; a 9000-character
        // line makes readLine return null.
        assertNull(HttpRequest.parse(stream("GET\r\n\r\n")));
        assertNull(HttpRequest.parse(stream("")));
        assertNull(HttpRequest.readLine(stream("x".repeat(9000) + "\n")));
    }

    static BufferedInputStream stream(String text) {
        return new BufferedInputStream(new ByteArrayInputStream(text.getBytes()));
    }
}
