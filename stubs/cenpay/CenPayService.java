// Stand-in for the outside CenPay payment service, which can't be had here: a small HTTP server on
// this machine. It takes a form-encoded POST of a bill record, recomputes the MD5 checksum of its fields
// joined by "," in the order the screen builds Data, with the merchant's secret key last, and answers
// JSON StatusCode "0000" when the posted Checksum matches, "9001" when it doesn't, "9002" when a field
// is missing. Start: java stubs/cenpay/CenPayService.java <port> <secret key>
package cenpay;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class CenPayService {

    static final String[] FIELDS = {"ServiceID", "TaxID", "OrderNo", "PaymentDate", "Amount", "PayType",
            "CustomerName", "RefNo1", "RefNo2", "RefNo3", "RecordStatus", "PayRefNo", "RespCode", "RespMsg"};

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("CenPay stand-in listening on http://localhost:" + args[0] + "/");
    }

    public static HttpServer start(int port, String secretKey) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = answer(parse(body), secretKey).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    static Map<String, String> parse(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static String answer(Map<String, String> form, String secretKey) {
        StringBuilder data = new StringBuilder();
        for (String field : FIELDS) {
            if (!form.containsKey(field)) {
                return json("9002", "Missing field " + field);
            }
            data.append(form.get(field)).append(',');
        }
        if (!form.containsKey("Checksum")) {
            return json("9002", "Missing field Checksum");
        }
        if (!md5(data.append(secretKey).toString()).equals(form.get("Checksum"))) {
            return json("9001", "Checksum mismatch");
        }
        return json("0000", "Record " + form.get("RecordStatus") + " (" + form.get("PayType") + ") of order " + form.get("OrderNo") + " accepted");
    }

    static String md5(String data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String json(String code, String message) {
        return "{\"StatusCode\":\"" + code + "\",\"StatusMessage\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }
}
