/*
 * Stand-in for the speech recognition (ASR) server that FloatingService streams the microphone to
 * (ASR_WS_URL, set by the system property asr.ws.url). No recogniser can be had here, so the audio
 * bytes that arrive are taken as the UTF-8 text of what was said; zero bytes are silence and are
 * dropped. Once audio arrives it answers {"type":"status","text":"识别中"}; on {"type":"stop"} it
 * answers {"type":"final","text":…}, or {"type":"error","msg":"没有听到语音"} when only silence came.
 *
 * By itself, on a port of this machine:
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=asr.AsrServer -Dexec.args=8765
 */
package asr;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class AsrServer extends WebSocketServer {

    public AsrServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new ByteArrayOutputStream());
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer frame) {
        ByteArrayOutputStream heard = conn.getAttachment();
        boolean first = heard.size() == 0;
        while (frame.hasRemaining()) {
            byte b = frame.get();
            if (b != 0) heard.write(b);
        }
        if (first && heard.size() > 0) conn.send(message("status", "text", "识别中"));
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        try {
            if (!"stop".equals(new JSONObject(text).optString("type"))) return;
        } catch (JSONException e) {
            return;
        }
        ByteArrayOutputStream heard = conn.getAttachment();
        String said = new String(heard.toByteArray(), StandardCharsets.UTF_8).trim();
        heard.reset();
        conn.send(said.isEmpty() ? message("error", "msg", "没有听到语音") : message("final", "text", said));
    }

    private static String message(String type, String key, String value) {
        return "{\"type\":\"" + type + "\",\"" + key + "\":" + JSONObject.quote(value) + "}";
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {}

    @Override
    public void onError(WebSocket conn, Exception e) {
        System.err.println("asr stand-in: " + e);
    }

    @Override
    public void onStart() {
        System.out.println("asr stand-in listening on ws://127.0.0.1:" + getPort());
    }

    public static void main(String[] args) {
        new AsrServer(Integer.parseInt(args[0])).start();
    }
}
