// Backend stand-in for the taxi passenger app: HTTP side — the app's /api/NAME.php endpoints and the
// driver-side /control/<action> interface, both answering JSON from the Backend's in-memory state, and the
// photos that the state names (photos/customer/NAME, photos/driver/NAME) as plain placeholder images.
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

final class HttpApi {
    static final String CONTROL_HELP = String.join("\n",
            "  /control/accept?orderId=&driverId=&driverName=&driverPhone=&driverPhoto=&plate=&unit=&model=&brand=&vehicleType=&cooperative=&minutesToArrive=",
            "  /control/expire?orderId=        /control/startTrip?orderId=     /control/endTrip?orderId=",
            "  /control/driverCancel?orderId=  /control/driverMessage?orderId=&text=",
            "  /control/driverPosition?orderId=&lat=&lng=   /control/setCreatedAt?orderId=&epochMs=",
            "  /control/advance?seconds=       /control/reset",
            "  /control/customer?phone=&name=  (create/rename a customer)",
            "  reads: /control/status?orderId=  /control/order?orderId=  /control/chat?orderId=",
            "         /control/favourites?customerId=  /control/requests[?endpoint=]  /control/latestOrder?customerId=",
            "         /control/subscribers?orderId=");

    private final Backend backend;
    private final HttpServer server;
    private final ExecutorService pool;

    HttpApi(Backend backend, int port) {
        this.backend = backend;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind HTTP port " + port + ": " + e, e);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::serve);
        server.start();
    }

    void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void serve(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
            params.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String name = path.substring(path.lastIndexOf('/') + 1);
            boolean driver = path.startsWith("/photos/driver/");
            if ((driver || path.startsWith("/photos/customer/")) && backend.hasPhoto(driver, name)) {
                byte[] png = placeholder(driver ? new Color(0xEF6C00) : new Color(0x1E88E5));
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.length);
                try (OutputStream out = ex.getResponseBody()) { out.write(png); }
                return;
            } else if (path.startsWith("/control/")) {
                body = control(name, params);
            } else if (name.endsWith(".php")) {
                body = backend.handle(name.substring(0, name.length() - 4), params,
                        ex.getRequestHeaders().getFirst("Authorization"));
            } else {
                code = 404;
                body = reply("not_Found", "Ruta desconocida: " + path).toString();
            }
        } catch (Backend.Fail f) {
            body = reply("show_message", f.getMessage()).toString();
        } catch (RuntimeException e) {
            code = 500;
            body = reply("show_message", "Error interno: " + e).toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** A plain placeholder photo: one solid circle, drivers orange and customers blue. */
    private static byte[] placeholder(Color color) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillOval(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private String control(String action, Map<String, String> p) {
        String id = p.get("orderId");
        switch (action) {
            case "accept":
                backend.accept(id, p.getOrDefault("driverId", "1"), p.getOrDefault("driverName", "Juan Pérez"),
                        p.getOrDefault("driverPhone", "8095550101"), p.getOrDefault("driverPhoto", "driver.png"),
                        p.getOrDefault("plate", "A123456"), p.getOrDefault("unit", "17"),
                        p.getOrDefault("model", "Corolla"), p.getOrDefault("brand", "Toyota"),
                        p.getOrDefault("vehicleType", "Sedán"), p.getOrDefault("cooperative", "Cooperativa Central"),
                        Integer.parseInt(p.getOrDefault("minutesToArrive", "5")));
                return withOrder(id);
            case "expire": backend.expire(id); return withOrder(id);
            case "startTrip": backend.startTrip(id); return withOrder(id);
            case "endTrip": backend.endTrip(id); return withOrder(id);
            case "driverCancel": backend.driverCancel(id); return withOrder(id);
            case "driverMessage":
                return reply("success", "ok").put("chat", backend.driverMessage(id, p.get("text")).json()).toString();
            case "driverPosition":
                return reply("success", "ok").put("delivered", backend.driverPosition(id, p.get("lat"), p.get("lng")))
                        .toString();
            case "setCreatedAt":
                backend.setCreatedAt(id, Long.parseLong(p.get("epochMs")));
                return withOrder(id);
            case "advance":
                backend.advanceSeconds(Long.parseLong(p.get("seconds")));
                return reply("success", "ok").put("now", backend.now()).toString();
            case "reset": backend.reset(); return reply("success", "ok").toString();
            case "customer":
                return reply("success", "ok").put("id", backend.addCustomer(p.get("phone"), p.get("name"))).toString();
            case "status": return reply("success", "ok").put("status", backend.status(id)).toString();
            case "order": return withOrder(id);
            case "latestOrder":
                return reply("success", "ok").put("orderId", backend.latestOrderId(p.get("customerId"))).toString();
            case "chat":
                return reply("success", "ok").put("chat", backend.chat(id).stream().map(Backend.ChatMessage::json)
                        .collect(Collectors.toList())).toString();
            case "favourites":
                return reply("success", "ok").put("favourites", backend.favourites(p.get("customerId"))).toString();
            case "subscribers": return reply("success", "ok").put("count", backend.subscriberCount(id)).toString();
            case "requests": {
                String only = p.get("endpoint");
                List<Backend.Received> log = only == null ? backend.requests() : backend.requests(only);
                return reply("success", "ok").put("requests", log.stream()
                        .map(r -> Json.obj().put("endpoint", r.endpoint).put("params", r.params))
                        .collect(Collectors.toList())).toString();
            }
            default:
                return reply("show_message", "Unknown control action: " + action + "\n" + CONTROL_HELP).toString();
        }
    }

    private String withOrder(String orderId) {
        return reply("success", "ok").put("bookorder", Json.raw(backend.orderJson(orderId))).toString();
    }

    private static Json reply(String type, String message) { return Json.obj().put("type", type).put("message", message); }

    private static Map<String, String> parse(String form) {
        Map<String, String> map = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) return map;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }
}
