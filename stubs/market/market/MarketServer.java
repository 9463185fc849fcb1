/*
 * Stand-in for the app market's API server (https://api.store.example/market/api), which can't be
 * had here (see README). It answers the app's form POST from the files in the folder it is given,
 * laid out as <folder>/<packageName>/<AppName>.apk (or .zip, which a phone on API 21 or 22 gets
 * first), and serves those files. Start: java -cp <gson jar> stubs/market/market/MarketServer.java FOLDER [PORT]
 */
package market;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import static java.nio.charset.StandardCharsets.UTF_8;

public class MarketServer {
    private final File folder;
    private final HttpServer server;

    public MarketServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/market/api", this::answer);
        server.createContext("/files/", this::serve);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        MarketServer market = new MarketServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("market.api=" + market.apiUrl());
    }

    public String apiUrl() {
        return base() + "/market/api";
    }

    public void stop() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** One entry for each app asked for that the folder holds. */
    private void answer(HttpExchange exchange) throws IOException {
        JsonObject param = null;
        for (String field : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            if (pair[0].equals("param") && pair.length == 2) {
                param = JsonParser.parseString(URLDecoder.decode(pair[1], UTF_8)).getAsJsonObject();
            }
        }
        if (param == null) {
            send(exchange, 400, new byte[0]);
            return;
        }
        int sdkInt = param.get("sdkInt").getAsInt();
        JsonArray appInfo = new JsonArray();
        for (JsonElement name : param.getAsJsonArray("appNames")) {
            File file = find(name.getAsString(), sdkInt == 21 || sdkInt == 22);
            if (file != null) {
                String packageName = file.getParentFile().getName();
                JsonObject app = new JsonObject();
                app.addProperty("appName", name.getAsString());
                app.addProperty("packageName", packageName);
                app.addProperty("apkUrl", base() + "/files/" + packageName + "/" + file.getName());
                app.addProperty("md5", md5(file));
                app.addProperty("size", file.length());
                appInfo.add(app);
            }
        }
        JsonObject datas = new JsonObject();
        datas.add("appInfo", appInfo);
        JsonObject answer = new JsonObject();
        answer.add("datas", datas);
        send(exchange, 200, answer.toString().getBytes(UTF_8));
    }

    private File find(String appName, boolean zipFirst) {
        File[] packages = folder.listFiles(File::isDirectory);
        for (String extension : zipFirst ? new String[]{".zip", ".apk"} : new String[]{".apk"}) {
            for (File dir : packages == null ? new File[0] : packages) {
                File file = new File(dir, appName + extension);
                if (file.isFile()) {
                    return file;
                }
            }
        }
        return null;
    }

    private void serve(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
