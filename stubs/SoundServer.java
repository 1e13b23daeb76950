/*
 * Stand-in for the server that the app's sounds come from, which can't be had here. It serves on
 * loopback what src/main/res/values/arrays.xml names:
 *   /tones/<hertz>.wav  a plain sine tone of that frequency, computed for each request;
 *   /stream             the live stream: one second of the tone now on air, which moves on to
 *                       the next tone with each request;
 *   /7.html             the stream's status page as Shoutcast gives it: seven comma-separated
 *                       figures in the body, the last the song now playing.
 * Start it with: java stubs/SoundServer.java [port]   (8750 by default, as the arrays name)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SoundServer {
    public static final int PORT = 8750;
    private static final int SAMPLE_RATE = 44100;
    private static final int[] STREAM_TONES = {16000, 18000, 20000};
    private static final Pattern TONE = Pattern.compile("/tones/(\\d+)\\.wav");

    private int streamRequests;

    private SoundServer() {
    }

    /**
     * One second of a sine tone as a 16-bit mono WAV file.
     */
    static byte[] wav(int hertz) {
        final int samples = SAMPLE_RATE;
        final ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * samples);
        wav.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
        wav.putInt(SAMPLE_RATE).putInt(2 * SAMPLE_RATE).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (16000 * Math.sin(2 * Math.PI * hertz * i / SAMPLE_RATE)));
        }
        return wav.array();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void tone(HttpExchange exchange) throws IOException {
        final Matcher tone = TONE.matcher(exchange.getRequestURI().getPath());
        if (tone.matches()) {
            send(exchange, 200, "audio/wav", wav(Integer.parseInt(tone.group(1))));
        } else {
            send(exchange, 404, "text/plain", "no such tone".getBytes(StandardCharsets.US_ASCII));
        }
    }

    private synchronized int onAir() {
        return STREAM_TONES[streamRequests % STREAM_TONES.length];
    }

    private void stream(HttpExchange exchange) throws IOException {
        final int hertz;
        synchronized (this) {
            streamRequests++;
            hertz = onAir();
        }
        send(exchange, 200, "audio/wav", wav(hertz));
    }

    /**
     * Listeners, status, peak, maximum, unique listeners, bit rate and the song now playing.
     */
    private void status(HttpExchange exchange) throws IOException {
        final int listeners;
        synchronized (this) {
            listeners = streamRequests;
        }
        final String page = "<html><body>" + listeners + ",1," + listeners + ",100," + listeners
                + ",705,Repeller tone " + onAir() + " Hz</body></html>";
        send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
    }

    public static HttpServer start(int port) throws IOException {
        final SoundServer sounds = new SoundServer();
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/tones/", sounds::tone);
        server.createContext("/stream", sounds::stream);
        server.createContext("/7.html", sounds::status);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("Sound server on http://127.0.0.1:" + port + "/");
    }
}
