/*
 * Stand-in for the app's REST API server (http://<domain>.app.example/restapi/), which can't be had here.
 * Start it with `java stubs/RestApiStub.java <port>` from the project's folder; the app reaches it through
 * the JVM's proxy settings http.proxyHost=127.0.0.1 and http.proxyPort=<port>, and the Host header names
 * the domain. Accounts are read from stubs/accounts.txt, a line each: domain username password.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RestApiStub {
    public static final int TIMEOUT = 30;

    public static class Account {
        String password;
        public volatile int notificationStatus;
        public volatile String deviceToken;
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    public final HttpServer server;
    public volatile int requests;

    public RestApiStub(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/accounts.txt"))) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 3) {
                Account account = new Account();
                account.password = fields[2];
                accounts.put(fields[0] + " " + fields[1], account);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/restapi/", this::handle);
        server.start();
    }

    public Account account(String domain, String username) {
        return accounts.get(domain + " " + username);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests++;
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String domain = exchange.getRequestHeaders().getFirst("Host").split("\\.")[0];
        Account session = sessions.get(form.getOrDefault("token", ""));
        String answer;
        switch (exchange.getRequestURI().getPath()) {
            case "/restapi/login":
                Account account = account(domain, form.get("username"));
                if (account == null || !account.password.equals(form.get("password"))) {
                    answer = error("Wrong username or password.");
                    break;
                }
                String token = new BigInteger(128, random).toString(16);
                sessions.put(token, account);
                account.notificationStatus = Integer.parseInt(form.get("notifications_status"));
                account.deviceToken = form.get("device_token");
                answer = "{\"error\":false,\"session_token\":\"" + token + "\",\"timeout\":" + TIMEOUT + "}";
                break;
            case "/restapi/getnotificationstatus":
                answer = session == null ? error("Unknown session token.")
                        : "{\"error\":false,\"status\":" + session.notificationStatus + "}";
                break;
            case "/restapi/setnotificationstatus":
                if (session == null) {
                    answer = error("Unknown session token.");
                    break;
                }
                session.notificationStatus = Integer.parseInt(form.get("status"));
                answer = "{\"error\":false,\"msg\":\"Notifications turned " + (session.notificationStatus == 1 ? "on" : "off") + ".\"}";
                break;
            default:
                answer = error("Unknown request.");
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String error(String msg) {
        return "{\"error\":true,\"msg\":\"" + msg + "\"}";
    }

    public static void main(String[] args) throws IOException {
        new RestApiStub(Integer.parseInt(args[0]));
        System.out.println("REST API stand-in on 127.0.0.1:" + args[0]);
    }
}
