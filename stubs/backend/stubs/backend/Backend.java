// Backend stand-in for the taxi passenger app: in-memory state, the app's API endpoints, the driver-side
// control interface and the lifecycle (HTTP on 8089, WebSocket on 8090).
package stubs.backend;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.*;
import java.util.stream.Collectors;

public final class Backend {
    public static final int DEFAULT_HTTP_PORT = 8089, DEFAULT_WS_PORT = 8090;
    public static final int GLOBAL_TIME_SECONDS = 180, CONFIRM_SECONDS = 60;
    public static final int S_SEARCHING = 0, S_ON_THE_WAY = 1, S_CANCELLED_SEARCHING = 2, S_IN_TRIP = 3,
            S_FINISHED = 4, S_DRIVER_FOUND = 5, S_NO_DRIVER = 6, S_CONFIRM_OVER = 7, S_DRIVER_CANCELLED = 8,
            S_REJECTED = 9;

    /** An error answered as {"type":"show_message","message":...}; also thrown by the control methods. */
    public static final class Fail extends IllegalStateException {
        private static final long serialVersionUID = 1L;
        public Fail(String message) { super(message); }
    }

    /** One received API request: endpoint name (without .php), its params and the Authorization header. */
    public static final class Received {
        public final String endpoint, authorization;
        public final Map<String, String> params;
        Received(String endpoint, Map<String, String> params, String authorization) {
            this.endpoint = endpoint; this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
            this.authorization = authorization;
        }
        @Override public String toString() { return endpoint + " " + params; }
    }

    public static final class ChatMessage {
        public final int id; public final String sender, message; public final long createdAt;
        ChatMessage(int id, String sender, String message, long createdAt) {
            this.id = id; this.sender = sender; this.message = message; this.createdAt = createdAt;
        }
        Json json() {
            return Json.obj().put("id", id).put("type", "text").put("sender", sender)
                    .put("message", message).put("created_at", createdAt);
        }
        @Override public String toString() { return json().toString(); }
    }

    static final class Customer {
        String id, phone, name, photo = "default.png", verifySms = "";
        final Map<String, Map<String, String>> favourites = new LinkedHashMap<>();
    }

    static final class Order {
        String id, customerId, paymentMethodId, lat, lng, neighborhood, street1, street2, reference;
        int status = S_SEARCHING, stage = 1, rating = 0;
        long createdAt, phaseStart;
        String driverId, driverName, driverPhone, driverPhoto, driverLat, driverLng, plate, unit, model, brand,
                vehicleType, cooperative, rejectReason, price, review = "";
        Integer minutesToArrive;
        final List<ChatMessage> chat = new ArrayList<>();
    }

    private static Backend running;
    private Clock clock = Clock.systemUTC();
    private long offsetMs;
    private int nextCustomer = 1, nextOrder = 1, nextChat = 1;
    private final Map<String, Customer> customers = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<Received> log = new ArrayList<>();
    private HttpApi http;
    private PositionFeed feed;

    // ---------------------------------------------------------------- lifecycle

    /** Starts one instance per JVM on the default ports, or returns the one already running. */
    public static synchronized Backend ensureStarted() {
        if (running == null) {
            Backend b = new Backend();
            b.start(DEFAULT_HTTP_PORT, DEFAULT_WS_PORT);
            running = b;
        }
        return running;
    }

    public synchronized void start(int httpPort, int wsPort) {
        if (http != null) throw new IllegalStateException("already started");
        try {
            feed = new PositionFeed(wsPort);
            feed.startAndWait();
            http = new HttpApi(this, httpPort);
        } catch (RuntimeException e) {
            stop();
            throw e;
        }
    }

    public void stop() {
        HttpApi h; PositionFeed f;
        synchronized (this) { h = http; f = feed; http = null; feed = null; }
        if (h != null) h.stop();
        if (f != null) {
            try { f.stop(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        synchronized (Backend.class) { if (running == this) running = null; }
    }

    public static void main(String[] args) throws Exception {
        int hp = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_HTTP_PORT;
        int wp = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_WS_PORT;
        new Backend().start(hp, wp);
        System.out.println("Backend stand-in running");
        System.out.println("  API:       http://127.0.0.1:" + hp + "/api/<name>.php   (form-encoded POST)");
        System.out.println("  WebSocket: ws://127.0.0.1:" + wp + "/echobot");
        System.out.println("  Control:   http://127.0.0.1:" + hp + "/control/<action>?params (GET or POST)");
        System.out.println(HttpApi.CONTROL_HELP);
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- clock

    public synchronized long now() { return clock.millis() + offsetMs; }
    public synchronized void setClock(Clock c) { clock = Objects.requireNonNull(c); }
    /** Makes time pass for the whole backend. */
    public synchronized void advanceSeconds(long seconds) { offsetMs += seconds * 1000; }

    /** Clears all state (customers, orders, chats, log, clock offset, WebSocket groups). */
    public synchronized void reset() {
        customers.clear(); orders.clear(); log.clear();
        nextCustomer = nextOrder = nextChat = 1;
        offsetMs = 0;
        if (feed != null) feed.clearGroups();
    }

    // ---------------------------------------------------------------- API endpoints

    /** Answers one app request; endpoint is the file name without ".php". Always returns a JSON object. */
    public synchronized String handle(String endpoint, Map<String, String> p, String authorization) {
        log.add(new Received(endpoint, p, authorization));
        try {
            return dispatch(endpoint, p).toString();
        } catch (Fail f) {
            return Json.obj().put("type", "show_message").put("message", f.getMessage()).toString();
        }
    }

    private Json dispatch(String endpoint, Map<String, String> p) {
        switch (endpoint) {
            case "get_info_by_phone": {
                Customer c = byPhone(req(p, "phone"));
                return c == null ? notFound("No existe un cliente con ese número de teléfono")
                        : ok("Cliente encontrado").put("customer", customerJson(c));
            }
            case "register_customer": {
                String phone = req(p, "phone"), name = req(p, "name");
                Customer c = byPhone(phone);
                boolean isNew = c == null;
                if (isNew) {
                    c = new Customer();
                    c.id = String.valueOf(nextCustomer++); c.phone = phone;
                    customers.put(c.id, c);
                }
                c.name = name.trim();
                c.verifySms = p.getOrDefault("verify_sms", "");
                return ok(isNew ? "Registro exitoso" : "Bienvenido de nuevo").put("customer", customerJson(c));
            }
            case "get_last_bookorder":
            case "get_last_bookorder_not_customer_reject": {
                Customer c = customer(req(p, "id"));
                boolean skipRejected = endpoint.endsWith("not_customer_reject");
                Order last = null;
                for (Order o : ordersOf(c.id)) {
                    if (skipRejected && o.status == S_REJECTED) continue;
                    if (last == null || newer(o, last)) last = o;
                }
                return last == null ? notFound("No hay carreras registradas")
                        : ok("Carrera encontrada").put("bookorder", orderJson(last));
            }
            case "bookorder": {
                Customer c = customer(req(p, "customer_id"));
                Order o = new Order();
                o.id = String.valueOf(nextOrder++); o.customerId = c.id;
                o.paymentMethodId = p.getOrDefault("payment_method_id", "1");
                o.lat = number(p, "customer_start_latitude"); o.lng = number(p, "customer_start_longitude");
                o.neighborhood = p.getOrDefault("customer_start_neighborhood", "");
                o.street1 = p.getOrDefault("customer_start_street_1", "");
                o.street2 = p.getOrDefault("customer_start_street_2", "");
                o.reference = p.getOrDefault("customer_start_reference", "");
                o.createdAt = o.phaseStart = now();
                orders.put(o.id, o);
                return ok("Buscando conductor").put("bookorder", orderJson(o));
            }
            case "bookorder_request_2":
            case "bookorder_request_3": {
                Order o = order(p);
                need(o, S_SEARCHING);
                o.stage = Math.max(o.stage, endpoint.endsWith("2") ? 2 : 3);
                return ok("Ampliando la búsqueda de conductores");
            }
            case "bookorder_confirm_customer_process_1": {
                Order o = order(p);
                need(o, S_DRIVER_FOUND);
                phase(o, S_ON_THE_WAY);
                return ok("Carrera confirmada, el conductor va en camino").put("bookorder", Json.obj()
                        .put("process_status", str(o.status)).put("time_rest", str(timeRest(o))).put("id", o.id));
            }
            case "bookorder_reject_customer_process_2": {
                Order o = order(p);
                need(o, S_SEARCHING);
                o.rejectReason = p.getOrDefault("customer_reason_reject", "");
                phase(o, S_CANCELLED_SEARCHING);
                return ok("Carrera cancelada");
            }
            case "bookorder_reject_customer_process_9": {
                Order o = order(p);
                need(o, S_DRIVER_FOUND, S_ON_THE_WAY);
                o.rejectReason = p.getOrDefault("customer_reason_reject", "");
                phase(o, S_REJECTED);
                return ok("Carrera rechazada");
            }
            case "bookorder_customer_finish_order_process_4": {
                Order o = order(p);
                need(o, S_IN_TRIP);
                o.price = p.getOrDefault("price", "0");
                phase(o, S_FINISHED);
                return ok("Gracias por viajar con nosotros, " + customers.get(o.customerId).name
                        + ". Que tenga un excelente día.");
            }
            case "bookorder_customer_rating_to_driver": {
                Order o = order(p);
                need(o, S_FINISHED);
                if (o.rating != 0) throw new Fail("Esta carrera ya fue calificada");
                long r;
                try { r = Math.round(Double.parseDouble(req(p, "customer_ratting_to_driver").trim())); }
                catch (NumberFormatException e) { throw new Fail("La calificación no es válida"); }
                if (r < 1 || r > 5) throw new Fail("La calificación debe estar entre 1 y 5");
                o.rating = (int) r;
                o.review = p.getOrDefault("customer_ratting_review_to_driver", "");
                return ok("Gracias por calificar al conductor");
            }
            case "get_history_bookorder_customer": {
                Customer c = customer(req(p, "id"));
                int month = integer(p, "month"), year = integer(p, "year");
                if (month < 1 || month > 12) throw new Fail("El mes no es válido");
                ZoneId zone = ZoneId.systemDefault();
                List<Json> list = ordersOf(c.id).stream().filter(o -> {
                    ZonedDateTime t = Instant.ofEpochMilli(o.createdAt).atZone(zone);
                    return t.getMonthValue() == month && t.getYear() == year;
                }).sorted((a, b) -> newer(a, b) ? -1 : 1).map(this::orderJson).collect(Collectors.toList());
                return list.isEmpty() ? notFound("No hay carreras en ese mes")
                        : ok("Historial de carreras").put("bookorder", list);
            }
            case "send_message_customer_to_driver": {
                Order o = order(p);
                String text = req(p, "message");
                o.chat.add(new ChatMessage(nextChat++, "customer", text, now()));
                return ok("Mensaje enviado");
            }
            case "read_message_customer": {
                Order o = order(p);
                int after = p.containsKey("last_chat_id") ? integer(p, "last_chat_id") : -1;
                List<Json> chat = o.chat.stream().filter(m -> after == -1 || m.id > after)
                        .map(ChatMessage::json).collect(Collectors.toList());
                return ok(chat.isEmpty() ? "No hay mensajes nuevos" : "Mensajes").put("chat", chat);
            }
            case "save_address_customer": {
                Customer c = customer(req(p, "customer_id"));
                String name = req(p, "name").trim();
                Map<String, String> fav = new LinkedHashMap<>();
                fav.put("name", name);
                for (String k : List.of("street_1", "street_2", "neighborhood", "reference"))
                    fav.put(k, p.getOrDefault(k, ""));
                fav.put("latitude", number(p, "latitude"));
                fav.put("longitude", number(p, "longitude"));
                boolean existed = c.favourites.put(name, fav) != null;
                return ok(existed ? "Dirección actualizada" : "Dirección guardada");
            }
            default:
                throw new Fail("Servicio no disponible: " + endpoint);
        }
    }

    // ---------------------------------------------------------------- driver side (control interface)

    public synchronized void accept(String orderId, String driverId, String driverName, String driverPhone,
                                     String driverPhoto, String plate, String unit, String model, String brand,
                                     String vehicleType, String cooperative, int minutesToArrive) {
        Order o = order(orderId);
        need(o, S_SEARCHING);
        if (minutesToArrive < 0) throw new Fail("minutesToArrive must be >= 0");
        o.driverId = driverId; o.driverName = driverName; o.driverPhone = driverPhone; o.driverPhoto = driverPhoto;
        o.plate = plate; o.unit = unit; o.model = model; o.brand = brand; o.vehicleType = vehicleType;
        o.cooperative = cooperative; o.minutesToArrive = minutesToArrive;
        phase(o, S_DRIVER_FOUND);
    }

    /** The running phase's time runs out now (search 0 -> 6, confirm 5 -> 7, on the way: time_rest 0). */
    public synchronized void expire(String orderId) {
        Order o = order(orderId);
        need(o, S_SEARCHING, S_DRIVER_FOUND, S_ON_THE_WAY);
        o.phaseStart = now() - phaseSeconds(o) * 1000L;
        refresh(o);
    }

    public synchronized void startTrip(String orderId) { move(orderId, S_IN_TRIP, S_ON_THE_WAY); }
    public synchronized void endTrip(String orderId) { move(orderId, S_FINISHED, S_IN_TRIP); }
    public synchronized void driverCancel(String orderId) {
        move(orderId, S_DRIVER_CANCELLED, S_DRIVER_FOUND, S_ON_THE_WAY, S_IN_TRIP);
    }

    public synchronized ChatMessage driverMessage(String orderId, String text) {
        Order o = order(orderId);
        if (text == null || text.isEmpty()) throw new Fail("empty text");
        ChatMessage m = new ChatMessage(nextChat++, "driver", text, now());
        o.chat.add(m);
        return m;
    }

    /** Stores the position on the order and sends it to the order's WebSocket subscribers; returns receivers. */
    public int driverPosition(String orderId, String lat, String lng) {
        String msg;
        synchronized (this) {
            Order o = order(orderId);
            checkNumber(lat, "lat"); checkNumber(lng, "lng");
            o.driverLat = lat; o.driverLng = lng;
            msg = Json.obj().put("action", "send_location_deliveryboy")
                    .put("deliveryboy_id", o.driverId == null ? "" : o.driverId)
                    .put("latitude", lat).put("longitude", lng).toString();
        }
        PositionFeed f = feed;
        return f == null ? 0 : f.sendToGroup("carrera_" + orderId, msg);
    }

    public synchronized void setCreatedAt(String orderId, long epochMs) { order(orderId).createdAt = epochMs; }

    // ---------------------------------------------------------------- reads for tests

    public synchronized List<Received> requests() { return new ArrayList<>(log); }
    public synchronized List<Received> requests(String endpoint) {
        return log.stream().filter(r -> r.endpoint.equals(endpoint)).collect(Collectors.toList());
    }
    public synchronized int status(String orderId) { return order(orderId).status; }
    /** The order as the app would receive it (the "bookorder" object). */
    public synchronized String orderJson(String orderId) { return orderJson(order(orderId)).toString(); }
    public synchronized String latestOrderId(String customerId) {
        return ordersOf(customerId).stream().reduce((a, b) -> newer(a, b) ? a : b).map(o -> o.id).orElse(null);
    }
    public synchronized String customerIdByPhone(String phone) {
        Customer c = byPhone(phone);
        return c == null ? null : c.id;
    }
    /** Creates (or renames) a customer directly, as register_customer does; returns the id. */
    public synchronized String addCustomer(String phone, String name) {
        Map<String, String> p = new HashMap<>();
        p.put("phone", phone); p.put("name", name);
        dispatch("register_customer", p);
        return byPhone(phone).id;
    }
    public synchronized List<Map<String, String>> favourites(String customerId) {
        return customer(customerId).favourites.values().stream().map(LinkedHashMap::new).collect(Collectors.toList());
    }
    public synchronized List<ChatMessage> chat(String orderId) { return new ArrayList<>(order(orderId).chat); }
    public synchronized String rejectReason(String orderId) { return order(orderId).rejectReason; }
    public synchronized int rating(String orderId) { return order(orderId).rating; }
    public synchronized String review(String orderId) { return order(orderId).review; }
    public synchronized int stage(String orderId) { return order(orderId).stage; }
    public int subscriberCount(String orderId) {
        PositionFeed f = feed;
        return f == null ? 0 : f.subscriberCount("carrera_" + orderId);
    }

    // ---------------------------------------------------------------- helpers

    private void move(String orderId, int to, int... from) {
        Order o = order(orderId);
        need(o, from);
        phase(o, to);
    }

    private void phase(Order o, int status) { o.status = status; o.phaseStart = now(); }

    private int phaseSeconds(Order o) {
        switch (o.status) {
            case S_SEARCHING: return GLOBAL_TIME_SECONDS;
            case S_DRIVER_FOUND: return CONFIRM_SECONDS;
            case S_ON_THE_WAY: return o.minutesToArrive == null ? 0 : o.minutesToArrive * 60;
            default: return 0;
        }
    }

    private long timeRest(Order o) {
        long leftMs = o.phaseStart + phaseSeconds(o) * 1000L - now();
        return leftMs <= 0 ? 0 : (leftMs + 999) / 1000;
    }

    /** A search or confirm phase that is over moves to 6 / 7 before the order is read. */
    private void refresh(Order o) {
        if ((o.status == S_SEARCHING || o.status == S_DRIVER_FOUND) && timeRest(o) == 0) {
            long end = o.phaseStart + phaseSeconds(o) * 1000L;
            o.status = o.status == S_SEARCHING ? S_NO_DRIVER : S_CONFIRM_OVER;
            o.phaseStart = end;
        }
    }

    private void need(Order o, int... allowed) {
        for (int s : allowed) if (o.status == s) return;
        throw new Fail("La carrera no está en un estado válido para esta acción (estado actual: " + o.status + ")");
    }

    private static boolean newer(Order a, Order b) {
        return a.createdAt != b.createdAt ? a.createdAt > b.createdAt
                : Integer.parseInt(a.id) > Integer.parseInt(b.id);
    }

    /** The app hands one number around as +593XXXXXXXXX, 0XXXXXXXXX and XXXXXXXXX: all name one customer. */
    private Customer byPhone(String phone) {
        for (Customer c : customers.values()) if (phoneKey(c.phone).equals(phoneKey(phone))) return c;
        return null;
    }

    private static String phoneKey(String phone) {
        String digits = phone.replaceAll("[^0-9]", "");
        if (digits.length() == 12 && digits.startsWith("593")) return digits.substring(3);
        return digits.length() == 10 && digits.startsWith("0") ? digits.substring(1) : digits;
    }

    /** Whether a customer's photo (driver false) or an accepted order's driver photo (driver true) has this name. */
    public synchronized boolean hasPhoto(boolean driver, String name) {
        if (driver) return orders.values().stream().anyMatch(o -> name.equals(o.driverPhoto));
        return customers.values().stream().anyMatch(c -> name.equals(c.photo));
    }

    private Customer customer(String id) {
        Customer c = id == null ? null : customers.get(id.trim());
        if (c == null) throw new Fail("Cliente no encontrado");
        return c;
    }

    private List<Order> ordersOf(String customerId) {
        List<Order> list = new ArrayList<>();
        for (Order o : orders.values()) if (o.customerId.equals(customerId)) { refresh(o); list.add(o); }
        return list;
    }

    private Order order(String id) {
        Order o = id == null ? null : orders.get(id.trim());
        if (o == null) throw new Fail("Carrera no encontrada");
        refresh(o);
        return o;
    }

    /** Order endpoint lookup: "id" must name an order that belongs to "customer_id" when that is given. */
    private Order order(Map<String, String> p) {
        Order o = order(req(p, "id"));
        String cid = p.get("customer_id");
        if (cid != null) {
            customer(cid);
            if (!o.customerId.equals(cid.trim())) throw new Fail("La carrera no pertenece a este cliente");
        }
        return o;
    }

    private static String req(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.trim().isEmpty()) throw new Fail("Falta el campo requerido: " + key);
        return v;
    }

    private static String number(Map<String, String> p, String key) {
        return checkNumber(req(p, key).trim(), key);
    }

    private static String checkNumber(String v, String key) {
        try { Double.parseDouble(v); } catch (RuntimeException e) { throw new Fail("Valor no válido en " + key); }
        return v;
    }

    private static int integer(Map<String, String> p, String key) {
        try { return Integer.parseInt(req(p, key).trim()); }
        catch (NumberFormatException e) { throw new Fail("Valor no válido en " + key); }
    }

    private static String str(Object v) { return v == null ? null : String.valueOf(v); }
    private static Json ok(String msg) { return Json.obj().put("type", "success").put("message", msg); }
    private static Json notFound(String msg) { return Json.obj().put("type", "not_Found").put("message", msg); }

    private static Json customerJson(Customer c) {
        return Json.obj().put("id", c.id).put("name", c.name).put("photo", c.photo);
    }

    private Json orderJson(Order o) {
        refresh(o);
        return Json.obj().put("id", o.id).put("customer_id", o.customerId)
                .put("process_status", str(o.status)).put("time_rest", str(timeRest(o)))
                .put("number_maximum_request_by_bookorder", "3").put("maximum_response_time_driver_seconds", "60")
                .put("global_time_rest", str(GLOBAL_TIME_SECONDS)).put("city_name", "Santo Domingo")
                .put("customer_start_latitude", o.lat).put("customer_start_longitude", o.lng)
                .put("customer_start_neighborhood", o.neighborhood).put("customer_start_street_1", o.street1)
                .put("customer_start_street_2", o.street2).put("customer_start_reference", o.reference)
                .put("customer_destination_neighborhood", "").put("customer_destination_street_1", "")
                .put("customer_destination_street_2", "").put("customer_destination_reference", "")
                .put("driver_id", o.driverId).put("driver_name", o.driverName).put("driver_phone", o.driverPhone)
                .put("driver_photo", o.driverPhoto).put("driver_latitude", o.driverLat)
                .put("driver_longitude", o.driverLng).put("driver_time_arrive", str(o.minutesToArrive))
                .put("vehicle_plate", o.plate).put("vehicle_unit", o.unit).put("vehicle_model", o.model)
                .put("vehicle_brand", o.brand).put("vehicle_type", o.vehicleType)
                .put("vehicle_cooperative", o.cooperative).put("customer_ratting_to_driver", o.rating)
                .put("customer_ratting_review_to_driver", o.review).put("created_at", o.createdAt)
                .put("stage", o.stage);
    }
}
