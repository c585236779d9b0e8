/*
 * Stand-in for the export/log upload server the SDK posts its database zips and log zips to
 * (com.pritavex.utilities.FileUploader, at the stored configuration's tutExportLogServerUrl and
 * tutLogDefaultLoggingUrl). It parses the multipart/form-data POST (file part
 * "uploadedfilelocation", fields "deviceid", "deployment", "report", header "hash"), saves the file
 * into a directory the caller chose and answers "Success" only when a file arrived. Listens on
 * 127.0.0.1 only.
 */
package com.pritavex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {

    /** One accepted upload: the saved file, the text fields and the "hash" header. */
    public static final class Upload {
        public final File file;
        public final Map<String, String> fields;
        public final String hash;

        Upload(File file, Map<String, String> fields, String hash) {
            this.file = file;
            this.fields = fields;
            this.hash = hash;
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final HttpServer http;
    private final File directory;
    private final List<Upload> uploads = new CopyOnWriteArrayList<>();

    /**
     * Starts the server on 127.0.0.1.
     *
     * @param port      port to listen on, 0 for any free port
     * @param directory where received files are saved, under the name part of their filename
     */
    public UploadServer(int port, File directory) throws IOException {
        this.directory = directory;
        directory.mkdirs();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The uploads accepted so far, oldest first. */
    public List<Upload> getUploads() {
        return new ArrayList<>(uploads);
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Upload upload = null;
            if ("POST".equals(exchange.getRequestMethod()) && contentType != null) {
                Matcher m = BOUNDARY.matcher(contentType);
                if (m.find()) {
                    upload = parse(body, m.group(1), exchange.getRequestHeaders().getFirst("hash"));
                }
            }
            if (upload != null) {
                uploads.add(upload);
                respond(exchange, 200, "Success");
            } else {
                respond(exchange, 400, "Error: no file received");
            }
        } catch (IOException | RuntimeException e) {
            respond(exchange, 500, "Error: " + e);
        }
    }

    /** Splits the body at the boundary lines; returns null when no file part is in it. */
    private Upload parse(byte[] body, String boundary, String hash) throws IOException {
        // A leading CRLF makes the first delimiter look like every later one.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);

        Map<String, String> fields = new HashMap<>();
        File file = null;
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (partStart + 2 > data.length || (data[partStart] == '-' && data[partStart + 1] == '-')) {
                break;
            }
            int end = indexOf(data, delimiter, partStart);
            if (end < 0) {
                break;
            }
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headersEnd < 0 || headersEnd > end) {
                break;
            }
            String headers = new String(data, partStart, headersEnd - partStart, StandardCharsets.ISO_8859_1);
            int contentStart = headersEnd + 4;
            Matcher name = NAME.matcher(headers);
            Matcher filename = FILENAME.matcher(headers);
            if (filename.find()) {
                if ("uploadedfilelocation".equals(name.find() ? name.group(1) : null)) {
                    String path = filename.group(1);
                    file = new File(directory, path.substring(path.lastIndexOf('/') + 1));
                    Files.write(file.toPath(), Arrays.copyOfRange(data, contentStart, end));
                }
            } else if (name.find()) {
                fields.put(name.group(1), new String(data, contentStart, end - contentStart, StandardCharsets.ISO_8859_1));
            }
            start = end;
        }
        return file == null ? null : new Upload(file, fields, hash);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void respond(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
