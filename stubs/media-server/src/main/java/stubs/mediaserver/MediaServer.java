/*
 * A small stand-in for the streaming server, used by the tests and the example, since no real
 * server runs here. It speaks WHIP/WHEP over HTTP and HTTPS on 127.0.0.1: an SDP offer gets an
 * answer built from it (each media section mirrored with the opposite direction, fresh ICE
 * credentials, one host candidate); WHEP only works for a stream being published; PATCH stores
 * trickled candidates; DELETE ends a session, and a publisher's session ends its stream.
 * HTTPS uses stubs/certs/server.p12 (relative to the working directory, password "changeit").
 */
package stubs.mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MediaServer {

    /** One WHIP or WHEP session, as the server saw it. */
    public static final class Session {
        public final String id, kind, stream, offer, answer, authorization, query;
        public final List<String> candidates = new CopyOnWriteArrayList<>();
        public volatile boolean ended;

        Session(String id, String kind, String stream, String offer, String answer, String authorization, String query) {
            this.id = id; this.kind = kind; this.stream = stream; this.offer = offer;
            this.answer = answer; this.authorization = authorization; this.query = query;
        }
    }

    private record Reply(int status, String body, Map<String, String> headers) {
        static Reply of(int status) { return new Reply(status, "", Map.of()); }
    }

    private static final Path KEY_STORE = Path.of("stubs/certs/server.p12");
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String CRLF = "\r\n";

    private final SecureRandom random = new SecureRandom();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final int wantedHttpPort, wantedHttpsPort;
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService executor;
    private String fingerprint;

    public MediaServer() { this(0, 0); }

    public MediaServer(int httpPort, int httpsPort) { this.wantedHttpPort = httpPort; this.wantedHttpsPort = httpsPort; }

    public void start() throws IOException {
        SSLContext ssl;
        try (InputStream in = Files.newInputStream(KEY_STORE)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD);
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(ks.getCertificate("stub").getEncoded());
            fingerprint = HexFormat.ofDelimiter(":").withUpperCase().formatHex(digest);
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot load " + KEY_STORE.toAbsolutePath(), e);
        }
        executor = Executors.newCachedThreadPool();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", wantedHttpPort), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", wantedHttpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : List.of(http, https)) {
            server.createContext("/", this::handle);
            server.setExecutor(executor);
            server.start();
        }
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public int httpPort() { return http.getAddress().getPort(); }

    public int httpsPort() { return https.getAddress().getPort(); }

    /** Every session in arrival order, ended ones included. */
    public List<Session> sessions() { return List.copyOf(sessions); }

    public boolean isPublishing(String stream) {
        return sessions.stream().anyMatch(s -> s.kind.equals("whip") && s.stream.equals(stream) && !s.ended);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Reply reply = route(exchange, body);
            reply.headers().forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
            byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) exchange.getResponseBody().write(bytes);
        } finally {
            exchange.close();
        }
    }

    /** Splits the path into its form (endpoint or resource) and answers under one lock. */
    private synchronized Reply route(HttpExchange exchange, String body) {
        String method = exchange.getRequestMethod();
        String[] seg = Arrays.stream(exchange.getRequestURI().getPath().split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
        boolean proxy = seg.length >= 4 && seg[0].equals("as") && seg[1].equals("v1") && seg[2].equals("proxy");
        String kind = proxy ? seg[3] : seg.length >= 2 ? seg[1] : "";
        if (!kind.equals("whip") && !kind.equals("whep")) return Reply.of(404);
        boolean endpoint, resource;
        String app, stream;
        if (proxy) {   // /as/v1/proxy/KIND/APP/STREAM[/REQUEST_ID]/RESOURCE_ID
            endpoint = seg.length == 6;
            resource = seg.length == 7 || seg.length == 8;
            app = seg.length >= 6 ? seg[4] : null;
            stream = seg.length >= 6 ? seg[5] : null;
        } else {       // /APP/KIND/endpoint/STREAM or /APP/KIND/resource/STREAM/RESOURCE_ID
            endpoint = seg.length == 4 && seg[2].equals("endpoint");
            resource = seg.length == 5 && seg[2].equals("resource");
            app = seg[0];
            stream = seg.length >= 4 ? seg[3] : null;
        }
        if (!endpoint && !resource) return Reply.of(404);
        if (endpoint && !method.equals("POST") || resource && !method.equals("PATCH") && !method.equals("DELETE")) {
            return new Reply(405, "", Map.of("Allow", endpoint ? "POST" : "PATCH, DELETE"));
        }
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).split(";")[0].trim();
        if (endpoint) {
            if (!contentType.equalsIgnoreCase("application/sdp")) return Reply.of(415);
            if (body.lines().noneMatch(l -> l.startsWith("m="))) return Reply.of(400);
            if (kind.equals("whep") && !isPublishing(stream)) return Reply.of(404);
            String id = randomHex(8);
            String answer = answer(body);
            sessions.add(new Session(id, kind, stream, body, answer,
                    exchange.getRequestHeaders().getFirst("Authorization"), exchange.getRequestURI().getRawQuery()));
            String location = proxy ? "/as/v1/proxy/" + kind + "/" + app + "/" + stream + "/" + id
                                    : "/" + app + "/" + kind + "/resource/" + stream + "/" + id;
            return new Reply(201, answer, Map.of("Content-Type", "application/sdp", "Location", location, "Session-Host", "localhost"));
        }
        String id = seg[seg.length - 1];
        Session session = sessions.stream()
                .filter(s -> s.id.equals(id) && s.kind.equals(kind) && s.stream.equals(stream) && !s.ended)
                .findFirst().orElse(null);
        if (session == null) return Reply.of(404);
        if (method.equals("DELETE")) {
            session.ended = true;
            return Reply.of(200);
        }
        if (!contentType.equalsIgnoreCase("application/trickle-ice-sdpfrag")) return Reply.of(415);
        body.lines().filter(l -> l.startsWith("a=candidate:")).forEach(session.candidates::add);
        return Reply.of(204);
    }

    /** Builds the answer from the offer: session lines, then each media section mirrored. */
    private String answer(String offer) {
        List<List<String>> sections = new ArrayList<>();
        List<String> sessionPart = new ArrayList<>();
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) sections.add(new ArrayList<>());
            (sections.isEmpty() ? sessionPart : sections.get(sections.size() - 1)).add(line);
        }
        String ufrag = randomHex(4);
        String pwd = randomHex(12);
        int port = 40000 + random.nextInt(20000);
        List<String> mids = sections.stream().map(s -> attribute(s, "a=mid:", null)).filter(m -> m != null).toList();

        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0").append(CRLF)
           .append("o=- ").append(Math.abs(random.nextLong() >> 1)).append(" 2 IN IP4 127.0.0.1").append(CRLF)
           .append("s=-").append(CRLF)
           .append("t=0 0").append(CRLF);
        if (!mids.isEmpty()) sdp.append("a=group:BUNDLE ").append(String.join(" ", mids)).append(CRLF);
        String sessionDirection = direction(sessionPart, "a=sendrecv");
        String sessionSetup = attribute(sessionPart, "a=setup:", "active");
        for (List<String> section : sections) {
            String mLine = section.get(0);
            boolean data = mLine.startsWith("m=application");
            String offered = direction(section, sessionDirection);
            String direction = switch (offered) {
                case "a=sendonly" -> "a=recvonly";
                case "a=recvonly" -> "a=sendonly";
                default -> offered;   // sendrecv and inactive stay
            };
            String setup = attribute(section, "a=setup:", sessionSetup).equals("passive") ? "active" : "passive";
            sdp.append(mLine).append(CRLF).append("c=IN IP4 127.0.0.1").append(CRLF);
            String mid = attribute(section, "a=mid:", null);
            if (mid != null) sdp.append("a=mid:").append(mid).append(CRLF);
            if (!data) sdp.append(direction).append(CRLF);
            sdp.append("a=ice-ufrag:").append(ufrag).append(CRLF)
               .append("a=ice-pwd:").append(pwd).append(CRLF)
               .append("a=fingerprint:sha-256 ").append(fingerprint).append(CRLF)
               .append("a=setup:").append(setup).append(CRLF);
            if (!data) sdp.append("a=rtcp-mux").append(CRLF);
            section.stream()
                   .filter(l -> l.startsWith("a=rtpmap:") || l.startsWith("a=fmtp:") || l.startsWith("a=rtcp-fb:")
                             || l.startsWith("a=sctp-port:") || l.startsWith("a=max-message-size:"))
                   .forEach(l -> sdp.append(l).append(CRLF));
            sdp.append("a=candidate:1 1 udp 2130706431 127.0.0.1 ").append(port).append(" typ host").append(CRLF)
               .append("a=end-of-candidates").append(CRLF);
        }
        return sdp.toString();
    }

    private static String direction(List<String> lines, String fallback) {
        return lines.stream().filter(l -> l.equals("a=sendonly") || l.equals("a=recvonly") || l.equals("a=sendrecv") || l.equals("a=inactive"))
                    .findFirst().orElse(fallback);
    }

    private static String attribute(List<String> lines, String prefix, String fallback) {
        return lines.stream().filter(l -> l.startsWith(prefix)).map(l -> l.substring(prefix.length()).trim()).findFirst().orElse(fallback);
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }
}
