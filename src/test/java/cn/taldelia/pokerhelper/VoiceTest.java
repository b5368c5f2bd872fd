/*
 * Runs the voice path end to end against a local AsrServer over a real WebSocket. A scripted
 * microphone feeds bytes to FloatingService, the server records the binary audio frames and text
 * control messages it gets, and its answers show up as JavaScript evaluated in the page that
 * started the session. Each test gets a new server on a free port, with its address in the
 * asr.ws.url system property, plus the microphone source and a granted RECORD_AUDIO. Audio and
 * socket work runs on other threads, so checks poll with await while idling the main looper.
 */
package cn.taldelia.pokerhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import asr.AsrServer;

import com.example.assistant.R;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Voice: microphone → the ASR stand-in → the page, from the bar and from the main page. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Payload sizes of every binary frame the server receives, in order; copy-on-write because
     * server threads add while the test thread reads.
     */
    private final List<Integer> frames = new CopyOnWriteArrayList<>();
    /**
     * Text messages from the client, such as the stop request.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private AsrServer asr;
    /** What the microphone hears next; silence once it has been read. */
    private volatile byte[] speech = new byte[0];
    /** Holds the server's answer to a client's handshake until counted down. */
    private volatile CountDownLatch handshake = new CountDownLatch(0);

    @Before
    public void startAsr() throws Exception {
        int port;
        // Asks the OS for a free port, then closes the socket so the server can bind that port.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        asr = new AsrServer(port) {
            @Override public void onMessage(WebSocket conn, ByteBuffer frame) {
                frames.add(frame.remaining());
                super.onMessage(conn, frame);
            }
            @Override public void onMessage(WebSocket conn, String text) {
                received.add(text);
                super.onMessage(conn, text);
            }
            @Override public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(
                    WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException {
                // An interrupt ends the wait early and the handshake goes on.
                try { handshake.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
            }
        };
        asr.start();
        System.setProperty("asr.ws.url", "ws://127.0.0.1:" + port);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Each read zero-fills the buffer, copies the pending speech in once and clears it, so
            // later reads are silence; the 40 ms sleep paces reads, and the full size is always
            // returned.
            @Override public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                java.util.Arrays.fill(buf, offset, offset + size, (byte) 0);
                byte[] said = speech;
                speech = new byte[0];
                System.arraycopy(said, 0, buf, offset, Math.min(size, said.length));
                try { Thread.sleep(40); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                return size;
            }
        });
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void stopAsr() throws Exception {
        asr.stop(2000);
        System.clearProperty("asr.ws.url");
        // voiceTarget is static, so a WebView left by one test would otherwise stay in place for
        // the next.
        FloatingService.voiceTarget = null;
    }

    /**
     * Polls every 20 ms for up to 10 s, idling the main looper each time so JavaScript posted from
     * other threads is evaluated before the condition is checked again.
     */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out: " + what);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private static String lastJs(WebView web) {
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // Null before any script runs; the empty string keeps contains() from seeing null.
        return js == null ? "" : js;
    }

    @Test
    public void barVoiceReachesAsrAndResultReachesPage() throws Exception {
        // left by an earlier session started from the main page, still open
        FloatingService.voiceTarget = MainActivityTest.launch(null).get().findViewById(R.id.loginWebView);
        // This session must answer the bar's WebView even though voiceTarget still points at the
        // main page.
        FloatingService s = FloatingServiceTest.start(FloatingServiceTest.login());
        WebView bar = FloatingServiceTest.barWebView(s);
        speech = "K K 3".getBytes(StandardCharsets.UTF_8);
        FloatingServiceTest.js(s, "startVoice");
        // listening is reported at once, before any audio is sent.
        assertTrue(lastJs(bar), lastJs(bar).contains("onVoiceStatus('listening')"));
        await("status from the stand-in", () -> lastJs(bar).contains("onVoiceStatus('识别中')"));
        // The first binary frame carries 1280 bytes of audio.
        assertEquals(Integer.valueOf(1280), frames.get(0));

        // stopVoice sends the text stop message, the final text reaches the page, and the client
        // then closes its socket.
        FloatingServiceTest.js(s, "stopVoice");
        await("final result", () -> lastJs(bar).contains("onVoiceResult(\"K K 3\")"));
        assertTrue(received.contains("{\"type\":\"stop\"}"));
        await("socket closed", () -> asr.getConnections().isEmpty());

        // a new session after that stop: a final result while listening keeps it going
        int sent = frames.size();
        FloatingServiceTest.js(s, "startVoice");
        await("frames", () -> frames.size() > sent + 2);
        // A final result pushed mid-session reaches the page while frames keep arriving, so it
        // does not end the session.
        asr.getConnections().forEach(c -> c.send("{\"type\":\"final\",\"text\":\"3\"}"));
        await("result while listening", () -> lastJs(bar).contains("onVoiceResult(\"3\")"));
        int more = frames.size();
        await("frames after it", () -> frames.size() > more + 2);

        // only silence: the stand-in's error is a toast
        FloatingServiceTest.js(s, "stopVoice");
        await("error toast", () -> "语音: 没有听到语音".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void voiceStoppedBeforeSocketOpensLeavesMicrophone() throws Exception {
        FloatingService s = FloatingServiceTest.start(FloatingServiceTest.login());
        WebView bar = FloatingServiceTest.barWebView(s);
        // The handshake is held so that start and stop both happen before the socket opens.
        handshake = new CountDownLatch(1);
        FloatingServiceTest.js(s, "startVoice");
        FloatingServiceTest.js(s, "stopVoice");
        handshake.countDown();
        await("socket open", () -> !asr.getConnections().isEmpty());
        // messages come after the client's own open
        asr.getConnections().forEach(c -> c.send("{\"type\":\"status\",\"text\":\"open\"}"));
        await("status after open", () -> lastJs(bar).contains("onVoiceStatus('open')"));
        // After the early stop, status still reaches the bar, but asrAudio is null, so no recorder
        // is left running.
        java.lang.reflect.Field audio = FloatingService.class.getDeclaredField("asrAudio");
        audio.setAccessible(true);
        assertNull(audio.get(s));
    }

    @Test
    public void voiceWithoutPermissionAsksMainPage() throws Exception {
        // Without the microphone, the bar opens MainActivity with requestAudio, reports
        // need-permission to its page and sends no audio.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        FloatingService s = FloatingServiceTest.start(FloatingServiceTest.login());
        FloatingServiceTest.js(s, "startVoice");
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), ask.getComponent().getClassName());
        assertTrue(ask.getBooleanExtra("requestAudio", false));
        assertTrue(lastJs(FloatingServiceTest.barWebView(s)).contains("onVoiceStatus('need-permission')"));
        assertTrue(frames.isEmpty());
    }

    @Test
    public void voiceFromMainPageAnswersMainPage() throws Exception {
        MainActivity a = MainActivityTest.launch(null).get();
        WebView page = a.findViewById(R.id.loginWebView);
        speech = "大王".getBytes(StandardCharsets.UTF_8);
        // startVoice from the main page sends a service intent; building the service from it
        // delivers that intent as start id 1.
        MainActivityTest.page(a).startVoice();
        ServiceController<FloatingService> bar = Robolectric.buildService(FloatingService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(lastJs(page).contains("onVoiceStatus('listening')"));
        await("audio heard", () -> lastJs(page).contains("onVoiceStatus('识别中')"));

        MainActivityTest.page(a).stopVoice();
        // stopVoice sends another intent, delivered to the same running service as start id 2; the
        // result lands in the main page's WebView.
        bar.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        await("final result", () -> lastJs(page).contains("onVoiceResult(\"大王\")"));
    }
}
