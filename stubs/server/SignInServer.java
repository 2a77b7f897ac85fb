// A stand-in for the app's server, which cannot be had: it answers LoginActivity's SignIn from the users in
// stubs/users.csv and prints the reports that AppUtils sends to ExceptionLog, one line each.
// Start it from the project's folder: java stubs/server/SignInServer.java [port, 8080] [users file]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignInServer {

    // Every line the server printed, for the tests to read.
    public static final List<String> printed = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port, Path.of(args.length > 1 ? args[1] : "stubs/users.csv"));
        System.out.println("SignInServer on http://localhost:" + port + "/");
    }

    public static HttpServer start(int port, Path users) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/SignIn", exchange -> reply(exchange, signIn(form(exchange), Files.readAllLines(users))));
        server.createContext("/ExceptionLog", exchange -> {
            Map<String, String> form = form(exchange);
            print("Report from " + form.get("page") + " (user " + form.get("user") + "): " + form.get("error"));
            reply(exchange, json("flag", "0", "info", "Report received."));
        });
        server.start();
        return server;
    }

    // The parameter names are those that native-lib gives LoginActivity.
    static String signIn(Map<String, String> form, List<String> users) {
        String mobile = form.get("mUsrMobile");
        String answer = json("flag", "1", "info", "Not valid mUser: no account has this mobile number.");
        for (String line : users) {
            String[] user = line.split(",");
            if (line.startsWith("#") || !user[0].equals(mobile)) {
                continue;
            }
            if (!user[1].equals(form.get("mUsrPassword"))) {
                answer = json("flag", "1", "info", "Not valid Input: the password does not match the mobile number.");
            } else if (!user[2].equals(form.get("mUsrImei"))) {
                answer = json("flag", "1", "info", "Please SignIn with the device that this number was registered on.");
            } else {
                answer = json("flag", "0", "info", "SignIn Successful.", "mUsr", user[3], "mUsrReferal", user[4]);
            }
            break;
        }
        print("SignIn " + mobile + " on device " + form.get("mUsrImei") + " with key " + form.get("mUsrUniqKey") + ": " + answer);
        return answer;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String json(String... pairs) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            out.append(i == 0 ? "" : ",").append(quote(pairs[i])).append(':').append(quote(pairs[i + 1]));
        }
        return out.append('}').toString();
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static void print(String line) {
        printed.add(line);
        System.out.println(line);
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
