/*
 * Carries one deferred job as a Runnable. The constructor only stores the three values, and run()
 * picks a branch by action and casts target and payload to what that branch needs. Branches 0 to 4
 * update views, show the update dialog or a toast, or flip a pinned console. Branch 5 serves one
 * socket of the phone server, and every other action hands a PadEvent to its listener.
 */
package app.emulator;

import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.lanverix.tv.GameActivity;
import com.lanverix.tv.MainActivity;
import com.lanverix.tv.PadService;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;

/** Runnable whose work is chosen by {@link #action}; target and payload are read according to it. */
public final class DispatchTask implements Runnable {
  /**
   * Selects the branch in run(). Values 0 to 5 are fixed cases, and any other value is handled as
   * a pad event. target and payload must match that branch's casts, or run() throws
   * ClassCastException.
   */
  public final int action;
  /**
   * Typed by action: a GameActivity, MainActivity, TextView or PadService for branches 0 to 5, and
   * a PadEventListener otherwise.
   */
  public final Object target;
  /**
   * Also typed by action: a String, HttpRequest, Console, TextView or Socket, or a PadEvent for
   * the default branch.
   */
  public final Object payload;

  public DispatchTask(final Object target, final Object payload, final int action) {
    this.action = action;
    this.target = target;
    this.payload = payload;
  }

  @Override
  public final void run() {
    switch (this.action) {
      case 0:
        {
          ((GameActivity) this.target).messageView.setText((String) this.payload);
          return;
        }
      case 1:
        {
          ((MainActivity) this.target).showUpdateDialog((HttpRequest) this.payload, 0);
          return;
        }
      case 2:
        {
          MainActivity mainActivity = (MainActivity) this.target;
          // Pinning is keyed by the console's id; togglePinned flips it and rebuilds the sidebar.
          mainActivity.togglePinned(((Console) this.payload).id);
          return;
        }
      case 3:
        {
          ((TextView) this.target).setText("Confirme na tela do Android");
          ((TextView) this.payload).setText(
              "Toque em ATUALIZAR / INSTALAR. Se a TV pedir, permita instalar apps do Sofá Play.");
          return;
        }
      case 4:
        {
          Toast.makeText((PadService) this.target, (String) this.payload, Toast.LENGTH_SHORT).show();
          return;
        }
      case 5:
        {
          final Socket socket = (Socket) this.payload;
          final PadService padService = (PadService) this.target;
          // try-with-resources closes the socket when any branch returns, including the WebSocket
          // handler, so each handler must finish its work before it returns.
          try (Socket connection = socket) {
            // A 4000 ms read timeout limits how long a silent client can hold this thread before a
            // read throws and the connection is dropped.
            connection.setSoTimeout(4000);
            // Nagle's algorithm is turned off so that small writes, such as WebSocket frames,
            // leave at once.
            connection.setTcpNoDelay(true);
            final BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
            // Marks one byte so the peeked first byte can be pushed back with reset() before
            // parsing.
            inputStream.mark(1);
            // A connection whose first byte is 0x16 (TLS handshake) gets no answer.
            if (inputStream.read() != 22) {
              inputStream.reset();
              // The parser reads from the same buffered stream the handlers use afterwards, so any
              // bytes it buffered past the headers stay available to them.
              final HttpRequest parse = HttpRequest.parse(inputStream);
              // A null parse result gets no response; the socket is simply closed.
              if (parse != null) {
                final OutputStream outputStream = connection.getOutputStream();
                // Path matches are exact and case-sensitive. Any request that matches no route,
                // including a non-POST to upload or scan, falls through to serveStatic.
                if (((String) parse.path).equals("/ws")
                        && "websocket".equalsIgnoreCase((String) ((HashMap) parse.headers).get("upgrade"))) {
                  padService.handleWebSocket(connection, parse, inputStream, outputStream);
                } else if (((String) parse.path).equals("/api/info")) {
                  // Answers with JSON such as {"app":…,"players":2}.
                  PadService.sendResponse(
                          outputStream,
                          HttpURLConnection.HTTP_OK,
                          "application/json",
                          new JSONObject()
                                  .put("app", "LanveRix")
                                  .put("players", PadService.playerCount())
                                  .toString()
                                  .getBytes(StandardCharsets.UTF_8));
                } else if (((String) parse.path).equals("/api/systems")) {
                  PadService.sendResponse(
                          outputStream,
                          HttpURLConnection.HTTP_OK,
                          "application/json",
                          PadService.systemsJson().getBytes(StandardCharsets.UTF_8));
                } else if (((String) parse.path).equals("/api/upload") && "POST".equals(parse.method)) {
                  // Uploads and scans get a longer read timeout.
                  connection.setSoTimeout(20000);
                  padService.handleUpload(parse, inputStream, outputStream);
                } else if (((String) parse.path).equals("/api/scan") && "POST".equals(parse.method)) {
                  connection.setSoTimeout(20000);
                  // handleScan is static and uses no service state.
                  PadService.handleScan(parse, inputStream, outputStream);
                } else {
                  // Every other path, whatever the method, is served as a static file by path
                  // alone.
                  padService.serveStatic((String) parse.path, outputStream);
                }
              }
            }
          } catch (Exception e) {
            // Any failure, a read timeout included, is logged only by its exception class name;
            // the socket is closed either way.
            Log.i("LanveRixPad", "connection: " + e.getClass().getSimpleName());
          }
          return;
        }
      default:
        {
          // Reached for every action value outside 0 to 5.
          final PadEvent event = (PadEvent) this.payload;
          ((PadEventListener) this.target).onPadEvent(event.first, event.second, event.third, event.fourth);
          return;
        }
    }
  }
}
