/*
 * Stand-in for the maker's GSLB lookup server and log upload server, which can't be had: one small
 * HTTPS server on this machine. It answers from what it receives:
 * - POST /gslb/... with a JSON body holding data.deviceid and a signature gets the knox service
 *   with one https endpoint, this server's own HOST:PORT; any other body gets 400.
 * - POST /knox/deniallog, /knox/uploadknoxlog, /knox/fotalog with a multipart body (a "json" part,
 *   then file parts named denialLog, logFile, AASALog in that order of paths) keeps each file under
 *   its folder and answers {"status":"success","upload_time":...}; a body that does not parse gets
 *   400.
 * Its certificate is the keystore the build makes (system properties stub.keystore, stub.storepass).
 * Run alone: see README.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SecurityLogServer {

    private static final Map<String, String> FILE_PARTS = Map.of(
            "/knox/deniallog", "denialLog",
            "/knox/uploadknoxlog", "logFile",
            "/knox/fotalog", "AASALog");

    private final HttpsServer server;
    private final File receivedDir;
    private final List<String> lookups = new CopyOnWriteArrayList<>();
    private volatile long uploadTime;

    public SecurityLogServer(int port, File receivedDir) throws Exception {
        this.receivedDir = receivedDir;
        char[] password = System.getProperty("stub.storepass").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/gslb", this::lookup);
        server.createContext("/knox/", this::upload);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Paths of the lookups received, in order. */
    public List<String> lookups() {
        return lookups;
    }

    /** The upload_time that later uploads are told; 0 asks for no new interval. */
    public void setUploadTime(long time) {
        uploadTime = time;
    }

    public void stop() {
        server.stop(0);
    }

    private void lookup(HttpExchange exchange) throws IOException {
        lookups.add(exchange.getRequestURI().getPath());
        try {
            JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            if (request.getJSONObject("data").getString("deviceid").isEmpty()
                    || request.getString("signature").isEmpty()) {
                throw new IllegalArgumentException("empty deviceid or signature");
            }
        } catch (Exception e) {
            answer(exchange, 400, "{\"status\":\"fail\",\"reason\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
            return;
        }
        answer(exchange, 200, "{\"service\":\"knox\",\"endpoint\":[{\"protocol\":\"https\",\"url\":\"localhost:"
                + getPort() + "\"}]}");
    }

    private void upload(HttpExchange exchange) throws IOException {
        String fileName = FILE_PARTS.get(exchange.getRequestURI().getPath());
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = contentType.indexOf("boundary=");
        byte[] body = readAll(exchange.getRequestBody());
        try {
            if (fileName == null || at < 0) {
                throw new IllegalArgumentException("no such upload path or no boundary");
            }
            keepParts(body, "--" + contentType.substring(at + "boundary=".length()).trim(), fileName);
        } catch (Exception e) {
            answer(exchange, 400, "{\"status\":\"fail\",\"reason\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
            return;
        }
        answer(exchange, 200, "{\"status\":\"success\",\"upload_time\":\"" + uploadTime + "\"}");
    }

    /** Checks every part first and writes the files only when the whole body parsed. */
    private void keepParts(byte[] body, String boundary, String fileName) throws Exception {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        if (!text.startsWith(boundary + "\r\n") || !text.endsWith(boundary + "--\r\n")) {
            throw new IllegalArgumentException("body is not framed by the boundary");
        }
        String[] parts = text.substring(boundary.length() + 2, text.length() - boundary.length() - 4)
                .split("\r\n" + java.util.regex.Pattern.quote(boundary) + "\r\n", -1);
        Map<String, byte[]> files = new java.util.LinkedHashMap<>();
        for (int i = 0; i < parts.length; i++) {
            String part = i == parts.length - 1 ? parts[i].substring(0, parts[i].length() - 2) : parts[i];
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                throw new IllegalArgumentException("part " + i + " has no headers");
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4);
            if (i == 0) {
                if (!headers.contains("name=\"json\"")) {
                    throw new IllegalArgumentException("first part is not json");
                }
                new JSONObject(content).getJSONObject("data").getString("deviceid");
            } else {
                if (!headers.contains("name=\"" + fileName + "\"") || !headers.contains("filename=\"")) {
                    throw new IllegalArgumentException("part " + i + " is not a " + fileName + " file");
                }
                int start = headers.indexOf("filename=\"") + "filename=\"".length();
                String name = new File(headers.substring(start, headers.indexOf('"', start))).getName();
                files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        File folder = new File(receivedDir, fileName);
        folder.mkdirs();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            try (OutputStream out = new FileOutputStream(new File(folder, file.getKey()))) {
                out.write(file.getValue());
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Arguments: [port, default 8443] [folder for received files, default received] [upload_time]. */
    public static void main(String[] args) throws Exception {
        SecurityLogServer server = new SecurityLogServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
                new File(args.length > 1 ? args[1] : "received"));
        if (args.length > 2) {
            server.setUploadTime(Long.parseLong(args[2]));
        }
        System.out.println("Security log server stand-in on https://localhost:" + server.getPort());
    }
}
