package rennevel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the Rennevel website (sync.example) and its release feed (updates.example), which
 * can't be had here. It is written from the app's own client code (RennevelSync,
 * RennevelSyncWorker, AppUpdates) and does the real work for exactly what the app calls: the
 * mobile-sync endpoint (login, send, pull, delete), avatars, note photos, the release JSON and
 * its APK. The website users' own side (edit, status change, delete, detach, a password change,
 * maintenance, slow uploads) is offered to tests and runs as methods.
 *
 * The app is pointed at it by a setting, not a code change: the JVM's https.proxyHost and
 * https.proxyPort lead to this proxy on 127.0.0.1, which answers CONNECT for the two hosts and
 * speaks HTTPS itself with a self-signed certificate (rennevel.keystore) that the JVM trusts
 * through javax.net.ssl.trustStore.
 */
public final class RennevelSite implements AutoCloseable {
    static final String SYNC_HOST = "sync.example", UPDATES_HOST = "updates.example";

    static final class Account {
        final String username, name, email; String password; final byte[] avatar;
        Account(String username, String password, String name, String email, byte[] avatar) { this.username = username; this.password = password; this.name = name; this.email = email; this.avatar = avatar; }
    }

    static final class Note {
        final String account, remoteId; String localId, updatedAt; JSONObject fields = new JSONObject(); List<String> photos = new ArrayList<>(); JSONObject statusActivity; boolean deleted, detached;
        Note(String account, String remoteId) { this.account = account; this.remoteId = remoteId; }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Note> notes = new LinkedHashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private JSONObject release; private byte[] apk;
    private Instant clock = Instant.EPOCH;
    private boolean maintenance;
    private CountDownLatch uploadGate; private int uploads;
    private final ServerSocket proxy;
    private final HttpsServer https;
    private final ExecutorService threads = Executors.newCachedThreadPool(runnable -> { Thread thread = new Thread(runnable, "rennevel-site"); thread.setDaemon(true); return thread; });

    /** Listens on 127.0.0.1 at the JVM's https.proxyPort. */
    public static RennevelSite start() throws Exception {
        return new RennevelSite(Integer.getInteger("https.proxyPort"), System.getProperty("rennevel.keystore"));
    }

    RennevelSite(int proxyPort, String keystore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keystore)) { keys.load(input, "rennevel".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "rennevel".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(threads);
        https.createContext("/", this::handle);
        https.start();
        proxy = new ServerSocket();
        proxy.setReuseAddress(true);
        proxy.bind(new InetSocketAddress("127.0.0.1", proxyPort));
        threads.execute(this::acceptTunnels);
    }

    @Override public void close() throws IOException {
        proxy.close();
        https.stop(0);
        threads.shutdownNow();
    }

    // ---- The website users' side ----

    public synchronized RennevelSite account(String username, String password, String name, String email, byte[] avatarImage) {
        accounts.put(username, new Account(username, password, name, email, avatarImage));
        return this;
    }

    public synchronized void changePassword(String username, String password) { accounts.get(username).password = password; }

    /** While on, every request gets 503, as during maintenance. */
    public synchronized void maintenance(boolean on) { maintenance = on; }

    /** A slow website: uploads (sends) wait until releaseUploads; uploads() counts those that came since. */
    public synchronized void holdUploads() { uploadGate = new CountDownLatch(1); uploads = 0; }

    public synchronized void releaseUploads() { uploadGate.countDown(); uploadGate = null; }

    public synchronized int uploads() { return uploads; }

    /** The note that the phone record localId is linked to, as the website shows it, or null. */
    public synchronized JSONObject note(String username, String localId) throws Exception {
        Note note = byLocal(username, localId);
        if (note == null) return null;
        return new JSONObject(note.fields.toString()).put("remoteId", note.remoteId).put("remoteUpdatedAt", note.updatedAt).put("deleted", note.deleted).put("detached", note.detached).put("photoCount", note.photos.size());
    }

    public synchronized int noteCount(String username) {
        int count = 0;
        for (Note note : notes.values()) if (note.account.equals(username) && !note.deleted) count++;
        return count;
    }

    public synchronized List<byte[]> notePhotos(String username, String localId) {
        List<byte[]> result = new ArrayList<>();
        for (String id : byLocal(username, localId).photos) result.add(photos.get(id));
        return result;
    }

    /** A website user edits fields of the note (manifest names: name, address, vendorName, …). */
    public synchronized void edit(String username, String localId, JSONObject changes) throws Exception {
        Note note = byLocal(username, localId);
        for (java.util.Iterator<String> keys = changes.keys(); keys.hasNext();) { String key = keys.next(); note.fields.put(key, changes.get(key)); }
        note.updatedAt = now();
    }

    /** A website user changes the status (PENDING, CONTACTED, APPROVED, REJECT, BY_AGENT). */
    public synchronized void changeStatus(String username, String localId, String status, String actorName, String reason) throws Exception {
        Note note = byLocal(username, localId);
        note.fields.put("status", status).put("rejectReason", "REJECT".equals(status) ? reason : "");
        note.updatedAt = now();
        note.statusActivity = new JSONObject().put("changedAt", note.updatedAt).put("reason", reason).put("actorName", actorName);
    }

    public synchronized void delete(String username, String localId) { Note note = byLocal(username, localId); note.deleted = true; note.updatedAt = now(); }

    /** The website unlinks the note from the phone; the website keeps it. */
    public synchronized void detach(String username, String localId) { Note note = byLocal(username, localId); note.detached = true; note.updatedAt = now(); }

    /** The release that the feed offers, computed from the APK file. */
    public synchronized void release(Path apkFile, String versionName, int versionCode) throws Exception {
        apk = Files.readAllBytes(apkFile);
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02x", b));
        release = new JSONObject().put("packageName", "com.rennevel.canvassinggo").put("versionName", versionName).put("versionCode", versionCode)
            .put("apkPath", "/canvassing-go-v" + versionName + ".apk").put("sha256", sha.toString()).put("sizeBytes", apk.length).put("minSdkVersion", 26);
    }

    // ---- Proxy: CONNECT to the two hosts is tunnelled to the HTTPS server ----

    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                threads.execute(() -> tunnel(client));
            } catch (IOException closed) { return; }
        }
    }

    private void tunnel(Socket client) {
        try (Socket browser = client) {
            InputStream in = browser.getInputStream();
            String head = readHead(in);
            String[] request = head.split(" ");
            String host = request.length > 1 ? request[1].replaceFirst(":443$", "") : "";
            OutputStream out = browser.getOutputStream();
            if (!request[0].equals("CONNECT") || !(host.equals(SYNC_HOST) || host.equals(UPDATES_HOST))) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket server = new Socket("127.0.0.1", https.getAddress().getPort())) {
                out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                threads.execute(() -> { try { server.getInputStream().transferTo(out); } catch (IOException ignored) {} finally { try { browser.shutdownOutput(); } catch (IOException ignored) {} } });
                in.transferTo(server.getOutputStream());
            }
        } catch (IOException ignored) {}
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            head.write(b);
            String text = head.toString(StandardCharsets.US_ASCII);
            if (text.endsWith("\r\n\r\n")) return text;
        }
        throw new IOException("closed");
    }

    // ---- HTTPS ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
            String path = exchange.getRequestURI().getPath();
            synchronized (this) { if (maintenance) { json(exchange, 503, new JSONObject().put("message", "Rennevel sedang dalam pemeliharaan.")); return; } }
            if (host.equals(SYNC_HOST) && path.equals("/api/canvasing/mobile-sync") && exchange.getRequestMethod().equals("POST")) mobileSync(exchange);
            else if (host.equals(SYNC_HOST) && path.startsWith("/api/public/property-photo/avatars/")) avatar(exchange, path.substring("/api/public/property-photo/avatars/".length()));
            else if (host.equals(SYNC_HOST) && path.startsWith("/api/public/property-photo/notes/")) image(exchange, photo(path.substring("/api/public/property-photo/notes/".length())), "image/jpeg");
            else if (host.equals(UPDATES_HOST) && path.equals("/api/public/canvassing-go-release")) releaseFeed(exchange);
            else if (host.equals(UPDATES_HOST) && path.matches("/canvassing-go-v[0-9.]+\\.apk")) image(exchange, apkAt(path), "application/vnd.android.package-archive");
            else json(exchange, 404, new JSONObject().put("message", "Tidak ditemukan."));
        } catch (Exception error) {
            try { json(exchange, 500, new JSONObject().put("message", "Kesalahan server: " + error.getMessage())); } catch (Exception ignored) {}
        } finally { exchange.close(); }
    }

    private synchronized byte[] photo(String name) { return photos.get(name.replaceFirst("\\.jpg$", "")); }

    private synchronized byte[] apkAt(String path) { return release != null && release.optString("apkPath").equals(path) ? apk : null; }

    private void avatar(HttpExchange exchange, String file) throws Exception {
        byte[] image = null;
        synchronized (this) { for (Account account : accounts.values()) if ((account.username + ".png").equals(file)) image = account.avatar; }
        image(exchange, image, "image/png");
    }

    private void image(HttpExchange exchange, byte[] body, String type) throws Exception {
        if (body == null) { json(exchange, 404, new JSONObject().put("message", "Berkas tidak ditemukan.")); return; }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private void releaseFeed(HttpExchange exchange) throws Exception {
        JSONObject current;
        synchronized (this) { current = release; }
        if (current == null) json(exchange, 404, new JSONObject().put("message", "Belum ada rilis."));
        else json(exchange, 200, current);
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    // ---- The mobile-sync endpoint ----

    private void mobileSync(HttpExchange exchange) throws Exception {
        Map<String, byte[]> parts = multipart(exchange);
        String username = text(parts, "username"), mode = text(parts, "mode");
        CountDownLatch gate = null;
        if (mode.isEmpty() && parts.containsKey("manifest")) synchronized (this) { uploads++; gate = uploadGate; }
        if (gate != null) gate.await();
        JSONObject response;
        synchronized (this) {
            Account account = accounts.get(username);
            if (account == null || !account.password.equals(text(parts, "password"))) { json(exchange, 401, new JSONObject().put("message", "Username atau password Rennevel salah.")); return; }
            if ("true".equals(text(parts, "authOnly"))) response = new JSONObject().put("success", true).put("account", new JSONObject().put("name", account.name).put("email", account.email).put("avatarPath", account.avatar == null ? "" : "/uploads/avatars/" + account.username + ".png"));
            else if (mode.equals("pull")) response = pull(username, new JSONArray(text(parts, "manifest")));
            else if (mode.equals("delete")) response = remove(username, text(parts, "localId"), text(parts, "remoteId"), text(parts, "scope"));
            else response = send(username, new JSONArray(text(parts, "manifest")), parts);
        }
        json(exchange, response.optInt("status", 200), response);
    }

    private static final String[] NOTE_FIELDS = {"name", "type", "status", "rejectReason", "address", "latitude", "longitude", "vendorName", "facing", "phones"};

    private JSONObject send(String username, JSONArray manifest, Map<String, byte[]> parts) throws Exception {
        JSONArray results = new JSONArray();
        for (int i = 0; i < manifest.length(); i++) {
            JSONObject entry = manifest.getJSONObject(i);
            String localId = entry.getString("localId");
            Note note = byLocal(username, localId);
            JSONObject result = new JSONObject().put("localId", localId);
            results.put(result);
            if (note != null && note.deleted) { result.put("success", true).put("deleted", true); continue; }
            if (note != null && note.detached) { result.put("success", true).put("detached", true); continue; }
            if (note != null && !entry.optBoolean("force") && !note.updatedAt.equals(entry.optString("remoteUpdatedAt"))) {
                result.put("success", false).put("message", "Catatan sudah diubah di Rennevel. Ambil versi terbaru terlebih dahulu.");
                continue;
            }
            if (entry.optString("name").trim().length() < 2 || !entry.optString("type").matches("JUAL|SEWA|JUAL_SEWA") || !entry.optString("status").matches("PENDING|CONTACTED|APPROVED|REJECT|BY_AGENT")) {
                result.put("success", false).put("message", "Data catatan tidak valid.");
                continue;
            }
            List<String> stored = new ArrayList<>();
            JSONArray keys = entry.optJSONArray("photos");
            for (int p = 0; keys != null && p < keys.length(); p++) {
                byte[] image = parts.get(keys.getString(p));
                if (image == null || image.length == 0) throw new IOException("Foto " + keys.getString(p) + " tidak terkirim.");
                String id = UUID.randomUUID().toString();
                photos.put(id, image);
                stored.add(id);
            }
            if (note == null) { note = new Note(username, UUID.randomUUID().toString()); note.localId = localId; notes.put(note.remoteId, note); }
            for (String key : NOTE_FIELDS) note.fields.put(key, entry.opt(key));
            for (String old : note.photos) photos.remove(old);
            note.photos = stored;
            note.updatedAt = now();
            result.put("success", true).put("remoteId", note.remoteId).put("remoteUpdatedAt", note.updatedAt);
        }
        return new JSONObject().put("success", true).put("results", results);
    }

    private JSONObject pull(String username, JSONArray manifest) throws Exception {
        JSONArray changes = new JSONArray();
        for (int i = 0; i < manifest.length(); i++) {
            JSONObject entry = manifest.getJSONObject(i);
            Note note = byLocal(username, entry.getString("localId"));
            if (note == null) continue;
            JSONObject change = new JSONObject().put("localId", note.localId).put("remoteId", note.remoteId).put("remoteUpdatedAt", note.updatedAt);
            Instant known = since(entry.optString("remoteUpdatedAt"));
            if (note.deleted) changes.put(change.put("deleted", true));
            else if (note.detached) changes.put(change.put("detached", true));
            else if (Instant.parse(note.updatedAt).isAfter(known)) {
                for (String key : NOTE_FIELDS) change.put(key, note.fields.opt(key));
                JSONArray urls = new JSONArray();
                for (String id : note.photos) urls.put(new JSONObject().put("url", "/api/public/property-photo/notes/" + id + ".jpg"));
                change.put("photos", urls);
                if (note.statusActivity != null && Instant.parse(note.statusActivity.getString("changedAt")).isAfter(known)) change.put("statusActivity", note.statusActivity);
                changes.put(change);
            }
        }
        return new JSONObject().put("success", true).put("changes", changes);
    }

    private JSONObject remove(String username, String localId, String remoteId, String scope) throws Exception {
        Note note = notes.get(remoteId);
        if (note == null || !note.account.equals(username)) return new JSONObject().put("success", true);
        if (!localId.equals(note.localId) && note.localId != null) return new JSONObject().put("status", 409).put("success", false).put("message", "Catatan Rennevel tertaut ke catatan lain.");
        if (scope.equals("both")) { notes.remove(remoteId); for (String id : note.photos) photos.remove(id); }
        else if (scope.equals("here")) note.localId = null;
        else return new JSONObject().put("status", 400).put("success", false).put("message", "Pilihan penghapusan tidak valid.");
        return new JSONObject().put("success", true);
    }

    private Note byLocal(String username, String localId) {
        for (Note note : notes.values()) if (note.account.equals(username) && localId.equals(note.localId)) return note;
        return null;
    }

    private static Instant since(String value) {
        try { return Instant.parse(value); } catch (Exception missing) { return Instant.EPOCH; }
    }

    /** Every change gets a later instant than the one before, even within one millisecond. */
    private String now() {
        Instant next = Instant.now();
        clock = next.isAfter(clock) ? next : clock.plusMillis(1);
        return clock.toString();
    }

    // ---- multipart/form-data ----

    private static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) throw new IOException("Bukan multipart.");
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] delimiter = ("--" + type.substring(at + 9)).getBytes(StandardCharsets.US_ASCII);
        Map<String, byte[]> parts = new HashMap<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headStart);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), headStart);
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            int name = head.indexOf("name=\"");
            parts.put(head.substring(name + 6, head.indexOf('"', name + 6)), java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2));
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String text(Map<String, byte[]> parts, String name) {
        byte[] value = parts.get(name);
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }
}
