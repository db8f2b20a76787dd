package com.dalnelio.jjmht;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for a Shoutcast (v1) radio server on this machine: an endless generated tone at /stream,
 * /listen.pls listing that stream, one on-demand file at /track.wav, and the /7.html status page
 * with listener counts taken from its own /stream connections.
 * Run: java -cp target/classes com.dalnelio.jjmht.ShoutcastStandIn [port, default 8000]
 */
public class ShoutcastStandIn {
    static final int MAX_LISTENERS = 32;
    static final int SAMPLE_RATE = 8000;
    /** 8 kHz, 8-bit mono PCM. */
    static final int BITRATE = SAMPLE_RATE * 8 / 1000;
    static final String SONG_TITLE = "Stand-in Tone";

    private final Set<String> clients = new HashSet<>();
    private int current;
    private int peak;
    private HttpServer server;
    private ExecutorService executor;

    public static void main(String[] args) throws IOException {
        int port = new ShoutcastStandIn().start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        System.out.println("Shoutcast stand-in on http://localhost:" + port + "/");
    }

    /** Starts on the loopback address and returns the port (for port 0, the one picked). */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/stream", this::stream);
        server.createContext("/listen.pls", exchange -> send(exchange, "audio/x-scpls",
                ("[playlist]\nNumberOfEntries=1\nFile1=http://" + exchange.getRequestHeaders().getFirst("Host")
                        + "/stream\nTitle1=Stand-in Radio\nLength1=-1\nVersion=2\n").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/track.wav", exchange -> send(exchange, "audio/wav", wav(2)));
        server.createContext("/7.html", exchange -> send(exchange, "text/html", status().getBytes(StandardCharsets.UTF_8)));
        // Each /stream listener holds a thread for as long as it listens.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    synchronized String status() {
        // STREAMSTATUS is fixed at 1 here, whereas a real Shoutcast v1 server reports 0 while no
        // source is connected. UNIQUELISTENERS here counts every address ever seen, because
        // clients never shrinks, while the real server counts only current listeners.
        return "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + clients.size() + ","
                + BITRATE + "," + SONG_TITLE + "</body></html>";
    }

    private synchronized void listen(String client, int change) {
        current += change;
        peak = Math.max(peak, current);
        clients.add(client);
    }

    /** Sends the tone's header once, then one second of it each second until the listener goes. */
    private void stream(HttpExchange exchange) throws IOException {
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        listen(client, 1);
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", "Stand-in Radio");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            // Answers with a plain HTTP 200, sends no icy-metaint and ignores any Icy-MetaData
            // request header. A Shoutcast v1 server answers "ICY 200 OK" and interleaves titles
            // when asked.
            exchange.sendResponseHeaders(200, 0);
            byte[] second = wav(1);
            // The header's sizes are the largest a WAV can state, as the stream has no end.
            out.write(header(Integer.MAX_VALUE - 36));
            while (true) {
                out.write(second, 44, second.length - 44);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away, or the server stops.
        } finally {
            listen(client, -1);
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A WAV file of a 440 Hz tone. */
    static byte[] wav(int seconds) {
        int length = seconds * SAMPLE_RATE;
        ByteBuffer buffer = ByteBuffer.allocate(44 + length).put(header(length));
        for (int i = 0; i < length; i++) {
            buffer.put((byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE)));
        }
        return buffer.array();
    }

    private static byte[] header(int dataLength) {
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE)
                .putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength).array();
    }
}
