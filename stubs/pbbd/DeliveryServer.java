/* Stand-in for the app's delivery server (the pages under pbbd/), which can't be reached from here:
   the JDK's HTTP server on loopback, keeping orders, riders (the roster in stubs/riders.txt) and wallets in memory. */
package pbbd;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DeliveryServer {

    public static class Order {
        public final int id;
        public final Map<String, String> fields;
        public String[] rider;          // name, mobile, lat, lng, vtype
        public String status = "open";  // then cancelled or finished
        public String rating;

        Order(int id, Map<String, String> fields) {
            this.id = id;
            this.fields = fields;
        }
    }

    public final List<Order> orders = new ArrayList<>();
    private final List<String[]> riders = new ArrayList<>();
    private final Map<String, Long> wallets = new HashMap<>();
    private final HttpServer http;

    public DeliveryServer(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs", "riders.txt"))) {
            riders.add(line.split(","));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/pbbd/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/pbbd/";
    }

    public void stop() {
        http.stop(0);
    }

    public Order order(String otp) {
        for (Order order : orders) {
            if (order.status.equals("open") && Objects.equals(order.fields.get("otp"), otp)) return order;
        }
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) p.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        String page = exchange.getRequestURI().getPath().substring("/pbbd/".length());
        String reply;
        try {
            Order order = order(p.get("otp"));
            switch (page) {
                case "putriderorder.php":
                    order = new Order(orders.size() + 1, p);
                    for (String[] rider : riders) {
                        if (rider[4].equals(p.get("vtype")) && !busy(rider)) {
                            order.rider = rider;
                            break;
                        }
                    }
                    orders.add(order);
                    reply = String.valueOf(order.id);
                    break;
                case "getmyrider.php":
                    reply = order == null || order.rider == null ? "{\"riders\":[]}"
                            : "{\"riders\":[{\"orderlist\":" + quote(order.fields.get("orderdesc")) + ",\"uid\":\"" + order.id
                            + "\",\"status\":\"" + order.status + "\",\"fnm\":" + quote(order.rider[0]) + ",\"mobile\":" + quote(order.rider[1])
                            + ",\"lat\":\"" + order.rider[2] + "\",\"lng\":\"" + order.rider[3] + "\",\"deliveryfees\":" + quote(order.fields.get("price"))
                            + ",\"vtype\":" + quote(order.rider[4]) + "}]}";
                    break;
                case "canceltask.php":
                    if (order != null) {
                        order.status = p.get("status").equals("1") ? "finished" : "cancelled";
                        order.rating = p.get("rating");
                    }
                    reply = order == null ? "0" : "1";
                    break;
                case "addtowallet.php":
                    reply = String.valueOf(add(p.get("mobile"), Long.parseLong(p.get("amount"))));
                    break;
                case "payfromwallet.php":
                    long amount = Long.parseLong(p.get("amount"));
                    add(p.get("to"), amount);
                    reply = String.valueOf(add(p.get("from"), -amount));
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    return;
            }
        } catch (RuntimeException e) {
            reply = "ERROR " + e.getMessage();
        }
        byte[] body = (reply + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private boolean busy(String[] rider) {
        for (Order order : orders) {
            if (order.rider == rider && order.status.equals("open")) return true;
        }
        return false;
    }

    private long add(String mobile, long amount) {
        long balance = wallets.getOrDefault(mobile, 0L) + amount;
        wallets.put(mobile, balance);
        return balance;
    }

    private static String quote(String value) {
        return "\"" + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        System.out.println("delivery server at " + new DeliveryServer(Integer.parseInt(args[0])).url());
    }
}
