package server;

/*
 * Stand-in for the app's backend (which cannot be had): one server that answers every host the app
 * names (stubs/hosts maps them to 127.0.0.1) and keeps its own state (users, sessions, contacts,
 * chats, members and roles, messages, reads, files, push tokens, reports). Protocol: notes/data.md
 * §3 and notes/voip.md §2, checked against the client code.
 *
 *   https + wss on 443 (TLS, one self-signed certificate for all the hosts, see Tls), http on 80:
 *   POST any path, multipart or urlencoded form with "action"   -> Api (auth, contacts, gateway,
 *                                                                  turn_servers)
 *   GET  /ws_chat?user_id=&token=    WebSocket                   -> ChatHub
 *   GET  /ws_calls?user_id=&token=   WebSocket                   -> CallHub
 *   GET  /files/{id}/{name}          an uploaded file: 200, Content-Length (file_url points here,
 *                                    https://chat.example/files/...)
 *   GET  /...get_user_icon/{id}-{size}.jpg, /...get_group_icon/{id}-{size}.jpg (plain http on 80
 *        too): the group's uploaded picture, else a generated solid JPEG; 404 for an unknown id
 *
 * Push (what the backend would send through FCM/HMS), on host push.hms.example (443 or 80):
 *   GET /token                     -> {"token":"hms-..."}   a new push token for a device; the app
 *                                     registers it with savepushtoken (tokentype 2 = HMS)
 *   GET /pull?token=T[&wait=MS]    -> a JSON array of data messages queued for T, removed from the
 *                                     queue; with wait (at most 60000) it waits for the first one,
 *                                     else answers [] at once. Each element is a flat object whose
 *                                     values are all strings, with key "type": new_message (the
 *                                     new_message WS fields: id, chat_id, sender_id, sender_name,
 *                                     messagetype, message_type, message_uuid, content, timestamp,
 *                                     chat_type, file_url, file_name, file_size, reply_to_id,
 *                                     reply_to_name, reply_to_text), system_message (chat_id, text,
 *                                     timestamp, id), incoming_call (call_id, caller_id, caller_name,
 *                                     is_video "1"/"0", offer), missed_call (call_id, caller_name,
 *                                     is_video). Messages are queued for a user's every token while
 *                                     the user has no chat WebSocket open (calls: no call socket).
 *
 * Run: mvn -q -DskipTests test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=server.Main
 *      [-Dserver.https.port=443 -Dserver.http.port=80 -Dserver.data=stubs/server/data]
 *      (or java ... server.Main --https-port N --http-port N --data DIR)
 * It prints the passwords it "mails" and the ports. The app's JVM needs -Djdk.net.hosts.file=stubs/hosts
 * and -Djavax.net.ssl.trustStore=stubs/server/tls/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
 * from its start (the committed stubs/server/tls stores; Main.start() sets the same properties and
 * the default SSLContext, but an OkHttpClient built before that keeps the JDK's trust).
 */

import com.google.gson.JsonObject;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.MultiPart;
import org.eclipse.jetty.http.MultiPartConfig;
import org.eclipse.jetty.http.MultiPartFormData;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.websocket.server.ServerUpgradeRequest;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.X509ExtendedKeyManager;

public class Main {
    /** Every host the app's code names (keep stubs/hosts in step), plus the push host. */
    static final List<String> HOSTS = List.of("api.chat-backend.example", "api.messenger.example",
            "api.chatservice.example", "api.voip-service.example", "ws.chatapp.example", "ws.callhub.example",
            "connect.callhub.example", "chat.example", "chatservice.example", "img.example",
            "img.avatars.example", "img.chatservice.example", "img.example-host.example", "push.hms.example");

    private static final Pattern ICON = Pattern.compile("^/(?:\\w+_)?get_(user|group)_icon/(\\d+)-(\\d+)\\.jpg$");
    private static final Pattern FILE = Pattern.compile("^/files/(\\d+)(/.*)?$");

    static {
        if (System.getProperty("org.eclipse.jetty.LEVEL") == null) System.setProperty("org.eclipse.jetty.LEVEL", "WARN");
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    final Db db;
    final Api api;
    final ChatHub chats;
    final CallHub calls;
    final Push push;
    private final Path dbFile;
    private final Path filesDir;
    private final Map<String, String> mailbox = new ConcurrentHashMap<>();
    private final ScheduledExecutorService saver = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "server-save");
        t.setDaemon(true);
        return t;
    });
    private final AtomicBoolean dirty = new AtomicBoolean();
    private Server jetty;
    private int httpsPort, httpPort;

    private Main(Path dataDir) throws IOException {
        if (dataDir != null) {
            Files.createDirectories(dataDir);
            dbFile = dataDir.resolve("state.json");
            filesDir = dataDir.resolve("files");
        } else {
            dbFile = null;
            filesDir = Files.createTempDirectory("server-files");
        }
        Files.createDirectories(filesDir);
        db = Db.load(dbFile);
        api = new Api(this);
        chats = new ChatHub(this);
        calls = new CallHub(this);
        push = new Push(this);
    }

    public static void main(String[] args) throws Exception {
        int https = Integer.getInteger("server.https.port", 443), http = Integer.getInteger("server.http.port", 80);
        Path data = Path.of(System.getProperty("server.data", "stubs/server/data"));
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--https-port": https = Integer.parseInt(args[i + 1]); break;
                case "--http-port": http = Integer.parseInt(args[i + 1]); break;
                case "--data": data = Path.of(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        Main m = start(https, http, data);
        log("state in " + data.toAbsolutePath() + "; app JVM options: -Djdk.net.hosts.file=stubs/hosts"
                + " -Djavax.net.ssl.trustStore=" + tls().trustStore + " -Djavax.net.ssl.trustStorePassword=" + Tls.PASSWORD);
        m.jetty.join();
    }

    /** The server on 443/80 with its state in memory, as tests use it. */
    public static Main start() throws Exception {
        return start(443, 80, null);
    }

    /**
     * Starts a server (dataDir null: state in memory only) and makes this JVM trust it. A port
     * still held by another server is retried for up to three minutes.
     */
    public static Main start(int httpsPort, int httpPort, Path dataDir) throws Exception {
        Tls tls = tls();
        tls.ensure();
        tls.trustInThisJvm();
        Main m = new Main(dataDir);
        long deadline = System.currentTimeMillis() + 180_000;
        while (true) {
            m.jetty = m.buildJetty(tls, httpsPort, httpPort);
            try {
                m.jetty.start();
                break;
            } catch (IOException e) {
                m.jetty.stop();
                if (!(e instanceof BindException || e.getCause() instanceof BindException) || System.currentTimeMillis() > deadline) throw e;
                Thread.sleep(1000);
            }
        }
        m.httpsPort = ((ServerConnector) m.jetty.getConnectors()[0]).getLocalPort();
        m.httpPort = ((ServerConnector) m.jetty.getConnectors()[1]).getLocalPort();
        log("listening: https/wss on " + m.httpsPort + ", http on " + m.httpPort + " for " + String.join(", ", HOSTS));
        return m;
    }

    private static Tls tls() {
        return new Tls(Path.of(System.getProperty("server.tls.dir", "stubs/server/tls")));
    }

    public void stop() throws Exception {
        jetty.stop();
        calls.stop();
        saver.shutdown();
        saver.awaitTermination(5, TimeUnit.SECONDS);
        synchronized (db) {
            if (dbFile != null) db.save(dbFile);
        }
    }

    public int httpsPort() {
        return httpsPort;
    }

    public int httpPort() {
        return httpPort;
    }

    /** The last password "mailed" to this address (registration or recovery), or null. */
    public String password(String email) {
        return mailbox.get(email.trim().toLowerCase());
    }

    /** A user's access code (sent in the same mail), or null. */
    public String accessCode(int userId) {
        synchronized (db) {
            Db.User u = db.users.get(userId);
            return u != null ? u.code : null;
        }
    }

    /** Mail delivery: the console, where the person running the server reads it. */
    void mail(String email, String password, String text) {
        mailbox.put(email.trim().toLowerCase(), password);
        log("mail to " + email + ": " + text);
    }

    static void log(String s) {
        System.out.println("[server] " + s);
    }

    /** Schedules a save of the state (when there is a data folder). */
    void changed() {
        if (dbFile == null || !dirty.compareAndSet(false, true)) return;
        saver.schedule(() -> {
            dirty.set(false);
            synchronized (db) {
                try {
                    db.save(dbFile);
                } catch (IOException e) {
                    log("save failed: " + e);
                }
            }
        }, 300, TimeUnit.MILLISECONDS);
    }

    /** Called with the Db lock held. */
    Db.FileRec storeFile(Api.Upload up) {
        Db.FileRec f = new Db.FileRec();
        f.id = db.nextFileId++;
        String name = up.fileName == null ? "file" : up.fileName.replaceAll(".*[/\\\\]", "");
        f.name = name.isEmpty() ? "file" : name;
        f.size = up.bytes.length;
        f.mime = up.contentType != null ? up.contentType : "application/octet-stream";
        try {
            Files.write(filesDir.resolve(String.valueOf(f.id)), up.bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        db.files.put(f.id, f);
        return f;
    }

    String fileUrl(Db.FileRec f) {
        return "https://chat.example/files/" + f.id + "/" + URLEncoder.encode(f.name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private Server buildJetty(Tls tls, int httpsPort, int httpPort) {
        QueuedThreadPool pool = new QueuedThreadPool(200);
        pool.setName("server");
        pool.setDaemon(true);
        Server server = new Server(pool);
        HttpConfiguration http = new HttpConfiguration();
        http.setSendServerVersion(false);
        HttpConfiguration https = new HttpConfiguration(http);
        SecureRequestCustomizer secure = new SecureRequestCustomizer();
        secure.setSniHostCheck(false);
        https.addCustomizer(secure);
        SslContextFactory.Server ssl = new SslContextFactory.Server() {
            @Override
            protected X509ExtendedKeyManager newSniX509ExtendedKeyManager(X509ExtendedKeyManager keyManager) {
                // one certificate for all names; Jetty's SNI chooser fails on Conscrypt (Robolectric)
                return keyManager;
            }
        };
        ssl.setKeyStorePath(tls.keyStore.toString());
        ssl.setKeyStorePassword(Tls.PASSWORD);
        ssl.setKeyStoreType("PKCS12");
        ServerConnector tlsConnector = new ServerConnector(server, ssl, new HttpConnectionFactory(https));
        tlsConnector.setPort(httpsPort);
        ServerConnector plain = new ServerConnector(server, new HttpConnectionFactory(http));
        plain.setPort(httpPort);
        server.addConnector(tlsConnector);
        server.addConnector(plain);

        WebSocketUpgradeHandler ws = WebSocketUpgradeHandler.from(server, container -> {
            container.setIdleTimeout(Duration.ofMinutes(10));
            container.setMaxTextMessageSize(1 << 20);
            container.addMapping("/ws_chat", (req, resp, cb) -> {
                int uid = wsUser(req);
                if (uid > 0) return chats.endpoint(uid);
                Response.writeError(req, resp, cb, 401, "bad user_id or token");
                return null;
            });
            container.addMapping("/ws_calls", (req, resp, cb) -> {
                int uid = wsUser(req);
                if (uid > 0) return calls.endpoint(uid);
                Response.writeError(req, resp, cb, 401, "bad user_id or token");
                return null;
            });
        });
        ws.setHandler(new Http());
        server.setHandler(ws);
        return server;
    }

    /** The user a WebSocket upgrade authenticates as, or -1. */
    private int wsUser(ServerUpgradeRequest req) {
        Fields q = Request.extractQueryParameters(req);
        String token = q.getValue("token");
        try {
            int id = Integer.parseInt(q.getValue("user_id"));
            synchronized (db) {
                Integer owner = token == null ? null : db.sessions.get(token);
                return owner != null && owner == id ? id : -1;
            }
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private class Http extends Handler.Abstract {
        @Override
        public boolean handle(Request req, Response resp, Callback cb) {
            try {
                String path = Request.getPathInContext(req);
                if (req.getMethod().equals("POST")) {
                    Api.Reply r = api.handle(readForm(req));
                    send(resp, cb, r.status, "application/json; charset=utf-8", r.body.toString().getBytes(StandardCharsets.UTF_8));
                    return true;
                }
                Fields q = Request.extractQueryParameters(req);
                Matcher m;
                if ((m = FILE.matcher(path)).matches()) {
                    Db.FileRec f;
                    synchronized (db) {
                        f = db.files.get(Integer.parseInt(m.group(1)));
                    }
                    if (f == null) return notFound(req, resp, cb);
                    send(resp, cb, 200, f.mime, Files.readAllBytes(filesDir.resolve(String.valueOf(f.id))));
                } else if ((m = ICON.matcher(path)).matches()) {
                    byte[] img = icon(m.group(1).equals("group"), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
                    if (img == null) return notFound(req, resp, cb);
                    send(resp, cb, 200, "image/jpeg", img);
                } else if (path.equals("/pull")) {
                    String token = q.getValue("token");
                    if (token == null) return notFound(req, resp, cb);
                    String wait = q.getValue("wait");
                    String body = push.pull(token, wait == null ? 0 : Long.parseLong(wait)).toString();
                    send(resp, cb, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("/token")) {
                    JsonObject o = new JsonObject();
                    o.addProperty("token", push.newToken());
                    send(resp, cb, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("/")) {
                    String page = "<html><body><h1 id=\"privacy\">Privacy</h1><p>This replacement server keeps"
                            + " accounts, contacts, chats and files in memory or in its data folder, nowhere else.</p></body></html>";
                    send(resp, cb, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                } else {
                    return notFound(req, resp, cb);
                }
            } catch (Exception e) {
                log("error on " + req.getHttpURI() + ": " + e);
                Response.writeError(req, resp, cb, 500);
            }
            return true;
        }

        private boolean notFound(Request req, Response resp, Callback cb) {
            Response.writeError(req, resp, cb, 404);
            return true;
        }
    }

    private static void send(Response resp, Callback cb, int status, String type, byte[] body) {
        resp.setStatus(status);
        resp.getHeaders().put(HttpHeader.CONTENT_TYPE, type);
        resp.getHeaders().put(HttpHeader.CONTENT_LENGTH, body.length);
        resp.write(true, ByteBuffer.wrap(body), cb);
    }

    private Api.Form readForm(Request req) throws Exception {
        Api.Form form = new Api.Form();
        String type = req.getHeaders().get(HttpHeader.CONTENT_TYPE);
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            MultiPartConfig config = new MultiPartConfig.Builder().location(filesDir).maxMemoryPartSize(4 << 20)
                    .maxPartSize(-1).maxSize(-1).build();
            try (MultiPartFormData.Parts parts = MultiPartFormData.getParts(req, req, type, config)) {
                for (MultiPart.Part part : parts) {
                    if (part.getFileName() == null) {
                        form.add(part.getName(), part.getContentAsString(StandardCharsets.UTF_8));
                    } else {
                        Api.Upload up = new Api.Upload();
                        up.fileName = part.getFileName();
                        up.contentType = part.getHeaders().get(HttpHeader.CONTENT_TYPE);
                        up.bytes = Content.Source.asInputStream(part.createContentSource()).readAllBytes();
                        form.files.put(part.getName(), up);
                    }
                }
            }
        } else {
            for (Fields.Field f : Request.getParameters(req)) for (String v : f.getValues()) form.add(f.getName(), v);
        }
        return form;
    }

    /** A group's uploaded picture, else a solid JPEG of the asked size; null for an unknown id. */
    private byte[] icon(boolean group, int id, int size) throws IOException {
        synchronized (db) {
            if (group) {
                Db.Chat c = db.chats.get(id);
                if (c == null || c.type != 2) return null;
                if (c.avatarFileId != null) return Files.readAllBytes(filesDir.resolve(String.valueOf(c.avatarFileId)));
            } else if (!db.users.containsKey(id)) {
                return null;
            }
        }
        int s = Math.max(16, Math.min(size, 512));
        BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((id * 0.618034f + (group ? 0.5f : 0f)) % 1f, 0.45f, 0.85f);
        for (int y = 0; y < s; y++) for (int x = 0; x < s; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}
