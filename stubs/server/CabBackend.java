/*
 * Stands in for the servers the app talks to, which can't be had here: the rental backend's SOAP
 * server (<base>/hal2_cabserver/hal2_cabserver_3.php), the zone polygons (/zones), the walking
 * directions (/directions/xml), the particulate programme's backend (/particulate/...) and the
 * receiver of the damage-report form (/damage). Control requests (/control/...) stand in for the
 * bike locks and let tests read what was recorded. State lives in memory, seeded from
 * stubs/server/cab-data.txt (read relative to the project root).
 *
 * Run from the project root: java stubs/server/CabBackend.java [--port 8099]
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CabBackend {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final TimeZone BERLIN = TimeZone.getTimeZone("Europe/Berlin");
    private static final int KEY_VALIDITY = 3600;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Customer> customers = new LinkedHashMap<>();
    private final Map<String, Station> stations = new LinkedHashMap<>();
    private final Map<String, Bike> bikes = new LinkedHashMap<>();
    private final Map<String, String> brands = new HashMap<>();
    private final Map<String, Integer> coupons = new HashMap<>();
    private final Set<String> usedCoupons = new HashSet<>();
    private final List<Map<String, String>> zones = new ArrayList<>();
    private final List<Trip> trips = new ArrayList<>();
    private final Map<String, Object[]> keys = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    private String techUser, techPassword;
    private int tariffCents, tariffMinutes, reserveMinutes;
    private HttpServer server;

    private static class Customer {
        final String number, phone, password, persCode;
        final int allowed, coins, spent;
        final boolean usage, forbidden;
        int saldo;

        Customer(Map<String, String> m) {
            number = m.get("number");
            phone = m.get("phone");
            password = m.get("password");
            persCode = m.get("persCode");
            saldo = Integer.parseInt(m.get("saldo"));
            allowed = Integer.parseInt(m.get("bikes"));
            coins = Integer.parseInt(m.getOrDefault("coins", "0"));
            spent = Integer.parseInt(m.getOrDefault("spent", "0"));
            usage = Boolean.parseBoolean(m.get("usage"));
            forbidden = Boolean.parseBoolean(m.get("forbidden"));
        }
    }

    private static class Station {
        final String uid, name, town;
        final double lat, lon, radius;
        final int slots;

        Station(Map<String, String> m) {
            uid = m.get("uid");
            name = m.get("name");
            town = m.get("town");
            lat = Double.parseDouble(m.get("lat"));
            lon = Double.parseDouble(m.get("lon"));
            radius = Double.parseDouble(m.getOrDefault("radius", "0"));
            slots = Integer.parseInt(m.get("slots"));
        }
    }

    private static class Bike {
        final String number, marke, place, town;
        final Station station;
        final double lat, lon;
        final int version, charge;
        final boolean reservable, defect;
        Customer renter, reserver;
        long since, until;
        String code;

        Bike(Map<String, String> m, Station s) {
            number = m.get("number");
            marke = m.get("marke");
            station = s;
            place = s != null ? s.name : m.get("place");
            town = s != null ? s.town : m.get("town");
            lat = s != null ? s.lat : Double.parseDouble(m.get("lat"));
            lon = s != null ? s.lon : Double.parseDouble(m.get("lon"));
            version = Integer.parseInt(m.get("version"));
            charge = Integer.parseInt(m.getOrDefault("charge", "-1"));
            reservable = Boolean.parseBoolean(m.get("reservable"));
            defect = "defect".equals(m.get("state"));
        }
    }

    private static class Trip {
        final Customer customer;
        final Bike bike;
        final long start, end;
        final int price;

        Trip(Customer customer, Bike bike, long start, long end, int price) {
            this.customer = customer;
            this.bike = bike;
            this.start = start;
            this.end = end;
            this.price = price;
        }
    }

    /** A SOAP fault with its detail Number and Text. */
    private static class Fault extends RuntimeException {
        final int number;

        Fault(int number, String text) {
            super(text);
            this.number = number;
        }
    }

    public static CabBackend start(int port) throws Exception {
        final CabBackend backend = new CabBackend();
        backend.load();
        backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        backend.server.createContext("/", backend::handle);
        backend.server.start();
        return backend;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        final int port = args.length > 1 && args[0].equals("--port") ? Integer.parseInt(args[1]) : 8099;
        System.out.println("Backend stand-in at " + start(port).url());
    }

    private void load() throws Exception {
        final SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        local.setTimeZone(BERLIN);
        for (String line : Files.readAllLines(Paths.get("stubs/server/cab-data.txt"))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            final String[] parts = line.split(";");
            final Map<String, String> m = new HashMap<>();
            for (int i = 1; i < parts.length; i++) {
                final int eq = parts[i].indexOf('=');
                m.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
            }
            switch (parts[0].trim()) {
                case "tech":
                    techUser = m.get("user");
                    techPassword = m.get("password");
                    break;
                case "tariff":
                    tariffCents = Integer.parseInt(m.get("cents"));
                    tariffMinutes = Integer.parseInt(m.get("minutes"));
                    reserveMinutes = Integer.parseInt(m.get("reserve"));
                    break;
                case "brand":
                    brands.put(m.get("id"), m.get("name"));
                    break;
                case "customer":
                    customers.put(m.get("number"), new Customer(m));
                    break;
                case "station":
                    stations.put(m.get("uid"), new Station(m));
                    break;
                case "bike":
                    bikes.put(m.get("number"), new Bike(m, stations.get(m.get("station"))));
                    break;
                case "coupon":
                    coupons.put(m.get("code"), Integer.parseInt(m.get("credit")));
                    if (Boolean.parseBoolean(m.get("used"))) {
                        usedCoupons.add(m.get("code"));
                    }
                    break;
                case "zone":
                    zones.add(m);
                    break;
                case "trip":
                    final long start = local.parse(m.get("start")).getTime();
                    final long end = start + Long.parseLong(m.get("minutes")) * 60000;
                    trips.add(new Trip(customers.get(m.get("customer")), bikes.get(m.get("bike")), start, end, price(end - start)));
                    break;
                default:
                    throw new IllegalArgumentException("unknown record: " + line);
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        final String path = ex.getRequestURI().getPath();
        final Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        try {
            if (path.endsWith("/hal2_cabserver_3.php")) {
                soap(ex);
            } else if (path.equals("/zones")) {
                send(ex, 200, "application/json", zones(query));
            } else if (path.equals("/directions/xml")) {
                send(ex, 200, "text/xml", directions(query));
            } else if (path.equals("/particulate/login")) {
                send(ex, 200, "application/json", particulateLogin(body(ex)));
            } else if (path.equals("/particulate/coins")) {
                send(ex, 200, "application/json", particulateCoins(body(ex)));
            } else if (path.equals("/particulate/")) {
                send(ex, 200, "text/html", "<!DOCTYPE html><html><head><title>Feinstaub-Programm</title></head><body>"
                        + "<h1>Feinstaub-Programm</h1><p>Für jede Fahrt gibt es Münzen, die Sie bei Partnern einlösen.</p></body></html>");
            } else if (path.equals("/damage")) {
                damage(ex, form(body(ex)));
            } else if (path.equals("/control/return")) {
                controlReturn(ex, query.get("bike"));
            } else if (path.equals("/control/expire-particulate-keys")) {
                keys.clear();
                send(ex, 200, "text/plain", "OK");
            } else if (path.equals("/control/log")) {
                send(ex, 200, "text/plain", String.join("\n", log) + "\n");
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", e.toString());
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String s) {
        final Map<String, String> m = new HashMap<>();
        for (String pair : s == null ? new String[0] : s.split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    // ---- SOAP ------------------------------------------------------------------------------

    private void soap(HttpExchange ex) throws IOException {
        int status = 200;
        String answer;
        try {
            final Element op = operation(ex.getRequestBody());
            final String name = "ns1:" + op.getLocalName() + "Response";
            answer = "<" + name + " xmlns:ns1=\"" + esc(op.getNamespaceURI()) + "\">" + call(op) + "</" + name + ">";
        } catch (Fault f) {
            status = 500;
            answer = fault(f.number, f.getMessage());
        } catch (Exception e) {
            status = 500;
            answer = fault(40201, "Fehler in der Anfrage: " + e);
        }
        send(ex, status, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\""
                + ENV + "\"><SOAP-ENV:Body>" + answer + "</SOAP-ENV:Body></SOAP-ENV:Envelope>");
    }

    private static String fault(int number, String text) {
        return "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>" + esc(text) + "</faultstring><detail>"
                + t("Number", number) + t("Text", text) + "</detail></SOAP-ENV:Fault>";
    }

    /** The first element in the Body of the envelope read from in. */
    private static Element operation(InputStream in) throws Exception {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Node n = child(factory.newDocumentBuilder().parse(in).getDocumentElement(), "Body").getFirstChild();
        while (!(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    /** The element reached by the local names, or null. */
    private static Element child(Element e, String... names) {
        for (String name : names) {
            Node n = e == null ? null : e.getFirstChild();
            while (n != null && !(n instanceof Element && name.equals(n.getLocalName()))) {
                n = n.getNextSibling();
            }
            e = (Element) n;
        }
        return e;
    }

    /** The trimmed text of the element reached by the local names, or null when absent or empty. */
    private static String text(Element e, String... names) {
        e = child(e, names);
        final String s = e == null ? "" : e.getTextContent().trim();
        return s.isEmpty() ? null : s;
    }

    private String call(Element op) {
        final Element user = child(op, "CommonParams", "UserData");
        if (!techUser.equals(text(user, "User")) || !techPassword.equals(text(user, "Password"))) {
            throw new Fault(40202, "Technischer Benutzer unbekannt");
        }
        final long now = System.currentTimeMillis();
        switch (op.getLocalName()) {
            case "CABSERVER.getCustomerInfo":
                return customerInfo(customer(op), now);
            case "CABSERVER.requestNewPassword":
                return requestNewPassword(text(op, "PhoneNumber"));
            case "CABSERVER.listFreeBikes":
                return listFreeBikes(op, now);
            case "CABSERVER.getBikeInfo":
                return t2("return", t2("item", bikeXml(bike(op), now)));
            case "CABSERVER.rentBike":
                return rentBike(customer(op), bike(op), text(op, "salesChannel", "referrer"), now);
            case "CABSERVER.reserveBike":
                return reserveBike(customer(op), bike(op), now);
            case "CABSERVER.listCompletedTrips":
                return listCompletedTrips(customer(op), Integer.parseInt(text(op, "TripLimits", "FirstEntry")),
                        Integer.parseInt(text(op, "TripLimits", "EntryCount")));
            case "CABSERVER.redeemBonusCode":
                return redeemBonusCode(customer(op), text(op, "BonusCode"));
            default:
                throw new Fault(40201, "Unbekannte Operation " + op.getLocalName());
        }
    }

    private Customer find(String numberOrPhone) {
        return customers.values().stream().filter(c -> c.number.equals(numberOrPhone) || c.phone.equals(numberOrPhone))
                .findFirst().orElse(null);
    }

    /** The customer of the request's CustomerData, checked as a login. */
    private Customer customer(Element op) {
        final String number = text(op, "CustomerData", "Number");
        final String id = number != null ? number : text(op, "CustomerData", "Phone");
        final String password = text(op, "CustomerData", "Password");
        final String usage = text(op, "CustomerData", "UsageType");
        if (id == null) {
            throw new Fault(40204, "Kundennummer oder Telefonnummer fehlt");
        }
        if (password == null) {
            throw new Fault(40205, "Passwort fehlt");
        }
        final Customer c = find(id);
        if (c == null || !c.password.equals(password)) {
            throw new Fault(40206, "Kunde nicht gefunden oder Passwort falsch");
        }
        if (usage == null && c.usage) {
            throw new Fault(40255, "Bitte wählen Sie die Nutzungsart");
        }
        if (usage != null && !usage.equals("privat") && !usage.equals("dienstlich")) {
            throw new Fault(40256, "Nutzungsart unbekannt");
        }
        return c;
    }

    private Bike bike(Element op) {
        final String number = text(op, "BikeNumber");
        if (number == null) {
            throw new Fault(40209, "Radnummer fehlt");
        }
        final Bike b = bikes.get(number);
        if (b == null) {
            throw new Fault(40210, "Rad " + number + " nicht gefunden");
        }
        return b;
    }

    private static boolean reserved(Bike b, long now) {
        return b.reserver != null && b.until > now;
    }

    private static boolean free(Bike b, long now) {
        return b.renter == null && !reserved(b, now) && !b.defect;
    }

    private String customerInfo(Customer c, long now) {
        final StringBuilder rented = new StringBuilder(), reservations = new StringBuilder();
        for (Bike b : bikes.values()) {
            if (b.renter == c) {
                rented.append(t2("item", t2("Bike", bikeXml(b, now)) + t("OpeningCode", b.code) + t("TripDuration", (now - b.since) / 1000)));
            } else if (b.reserver == c && reserved(b, now)) {
                reservations.append(t2("item", reservationXml(b)));
            }
        }
        return t2("return", t("UID", c.number) + t2("Saldo", saldoXml(c)) + t("LanguageUID", 1) + t("persCode", c.persCode)
                + t2("Bikes", rented.toString()) + t("BikesAllowed", c.allowed) + t("RentingAllowed", !c.forbidden)
                + t("canRedeemBonusCode", !c.forbidden) + t("RentingNotAllowedReasonID", c.forbidden ? 1 : 0)
                + (c.forbidden ? t("RentingNotAllowedReasonString", "Kundenkonto gesperrt") : "")
                + t("ReservationAllowed", !c.forbidden) + t2("Reservation", reservations.toString())
                + t("ReservationDuration", reserveMinutes));
    }

    private String requestNewPassword(String phone) {
        if (phone == null) {
            throw new Fault(40222, "Telefonnummer fehlt");
        }
        final Customer c = customers.values().stream().filter(k -> k.phone.equals(phone)).findFirst().orElse(null);
        if (c != null) {
            log.add("password-sms " + c.number + " " + phone);
        }
        return t2("return", t("PasswordSend", c != null));
    }

    private String listFreeBikes(Element op, long now) {
        final String lat = text(op, "SearchPosition", "Latitude"), lon = text(op, "SearchPosition", "Longitude");
        final int max = Integer.parseInt(text(op, "maxResults")), radius = Integer.parseInt(text(op, "searchRadius"));
        if (lat == null || lon == null) {
            throw new Fault(40221, "Suchposition fehlt");
        }
        if (max <= 0) {
            throw new Fault(40218, "maxResults ist 0");
        }
        if (radius < 0) {
            throw new Fault(40220, "Suchradius ist negativ");
        }
        final double la = Double.parseDouble(lat), lo = Double.parseDouble(lon);
        final Map<String, Double> distances = new HashMap<>();
        for (Station s : stations.values()) {
            distances.put(s.uid, distance(la, lo, s.lat, s.lon));
        }
        for (Bike b : bikes.values()) {
            if (b.station == null && free(b, now)) {
                distances.put(b.number, distance(la, lo, b.lat, b.lon));
            }
        }
        final StringBuilder items = new StringBuilder();
        distances.entrySet().stream().filter(e -> e.getValue() <= radius).sorted(Map.Entry.comparingByValue()).limit(max)
                .forEach(e -> items.append(t2("item", locationXml(e.getKey(), Math.round(e.getValue()), now))));
        return t2("return", items.toString());
    }

    private String locationXml(String id, long distance, long now) {
        final Station s = stations.get(id);
        if (s == null) {
            final Bike b = bikes.get(id);
            return t("Distance", distance) + t("Description", b.place) + t2("Position", t("Latitude", b.lat) + t("Longitude", b.lon))
                    + t("isOutside", false) + t2("FreeBikes", t2("item", bikeXml(b, now)));
        }
        final List<Bike> here = bikes.values().stream().filter(b -> b.station == s).collect(Collectors.toList());
        return t("UID", s.uid) + t("Distance", distance) + t("virtStationRadius", s.radius) + t("Description", s.name)
                + t2("Position", t("Latitude", s.lat) + t("Longitude", s.lon)) + t("isOutside", false)
                + t("usedSlots", here.size()) + t("maxSlots", s.slots)
                + t2("FreeBikes", here.stream().filter(b -> free(b, now)).map(b -> t2("item", bikeXml(b, now))).collect(Collectors.joining()));
    }

    private String bikeXml(Bike b, long now) {
        return t("Number", b.number) + t("canBeRented", free(b, now)) + t("canBeReturned", b.renter != null)
                + t("canBeReserved", free(b, now) && b.reservable) + t("Version", b.version) + t("MarkeID", b.marke)
                + t("MarkeName", brands.get(b.marke)) + t("isPedelec", b.charge >= 0)
                + (b.charge >= 0 ? t2("pedelecInfo", t("chargeLevel", b.charge) + t("chargeState", "not_charging")) : "")
                + t("ReservationDuration", reserveMinutes);
    }

    private String reservationXml(Bike b) {
        return t("bikeNumber", b.number) + t("reservationStart", date(b.until - reserveMinutes * 60000L)) + t("reservationEnd", date(b.until));
    }

    private String rentBike(Customer c, Bike b, String referrer, long now) {
        if (c.forbidden) {
            throw new Fault(40208, "Ihr Kundenkonto ist für die Ausleihe gesperrt");
        }
        if (b.renter != null) {
            throw new Fault(40212, "Rad " + b.number + " ist bereits ausgeliehen");
        }
        if (b.defect || reserved(b, now) && b.reserver != c) {
            throw new Fault(40211, "Rad " + b.number + " kann nicht ausgeliehen werden");
        }
        if (bikes.values().stream().filter(k -> k.renter == c).count() >= c.allowed) {
            throw new Fault(40203, "Sie haben bereits die erlaubte Zahl an Rädern ausgeliehen");
        }
        b.renter = c;
        b.reserver = null;
        b.since = now;
        b.code = String.format("%04d", random.nextInt(10000));
        log.add("rent " + b.number + " " + c.number + " channel=" + (referrer == null ? "-" : referrer));
        return t2("return", t("OpeningCode", b.code) + t("rentTime", date(now)));
    }

    private String reserveBike(Customer c, Bike b, long now) {
        if (c.forbidden) {
            throw new Fault(40208, "Ihr Kundenkonto ist für die Ausleihe gesperrt");
        }
        if (b.renter != null || reserved(b, now)) {
            throw new Fault(40212, "Rad " + b.number + " ist bereits ausgeliehen oder reserviert");
        }
        if (b.defect || !b.reservable) {
            throw new Fault(40211, "Rad " + b.number + " kann nicht reserviert werden");
        }
        b.reserver = c;
        b.until = now + reserveMinutes * 60000L;
        log.add("reserve " + b.number + " " + c.number);
        return t2("return", reservationXml(b));
    }

    private String listCompletedTrips(Customer c, int first, int count) {
        return t2("return", trips.stream().filter(trip -> trip.customer == c).sorted(Comparator.comparingLong((Trip trip) -> trip.start).reversed())
                .skip(first).limit(count)
                .map(trip -> t2("item", t("BikeNumber", trip.bike.number) + t("MarkeName", brands.get(trip.bike.marke))
                        + t("TownName", trip.bike.town) + t("StartTime", date(trip.start)) + t("EndTime", date(trip.end))
                        + priceXml("TripPrice", trip.price)))
                .collect(Collectors.joining()));
    }

    private String redeemBonusCode(Customer c, String code) {
        if (code == null) {
            throw new Fault(40238, "Bitte geben Sie einen Gutscheincode ein");
        }
        if (!coupons.containsKey(code)) {
            throw new Fault(40239, "Gutscheincode " + code + " ist unbekannt");
        }
        if (!usedCoupons.add(code)) {
            throw new Fault(40240, "Gutscheincode " + code + " wurde bereits eingelöst");
        }
        c.saldo -= coupons.get(code);
        log.add("coupon " + code + " " + c.number + " " + coupons.get(code));
        return t2("return", saldoXml(c));
    }

    private static String saldoXml(Customer c) {
        return priceXml("Balance", c.saldo) + priceXml("BalanceInvoice", c.saldo);
    }

    private static String priceXml(String name, int cents) {
        return t2(name, t("Value", cents) + t("Currency", "EUR"));
    }

    private static String date(long time) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        format.setTimeZone(BERLIN);
        return format.format(new Date(time));
    }

    /** An element holding the escaped value. */
    private static String t(String name, Object value) {
        return t2(name, esc(String.valueOf(value)));
    }

    /** An element holding the given XML. */
    private static String t2(String name, String xml) {
        return "<" + name + ">" + xml + "</" + name + ">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        final double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
        final double a = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** Started tariff periods times the period's price. */
    private int price(long millis) {
        final long minutes = Math.max(1, (millis + 59999) / 60000);
        return (int) ((minutes + tariffMinutes - 1) / tariffMinutes) * tariffCents;
    }

    // ---- zones, directions -------------------------------------------------------------------

    /** GeoJSON polygons carrying all the asked tags that reach within dist metres of lat/lon. */
    private String zones(Map<String, String> q) {
        final double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
        final double dist = Double.parseDouble(q.get("dist"));
        final List<String> asked = List.of(q.get("tags").split(","));
        final List<String> found = new ArrayList<>();
        for (Map<String, String> zone : zones) {
            final List<String> tags = List.of(zone.get("tags").split(","));
            final List<double[]> ring = new ArrayList<>();
            for (String pair : zone.get("ring").split(",")) {
                final String[] lonLat = pair.trim().split(" ");
                ring.add(new double[] {Double.parseDouble(lonLat[0]), Double.parseDouble(lonLat[1])});
            }
            final boolean inside = lon >= ring.stream().mapToDouble(p -> p[0]).min().getAsDouble()
                    && lon <= ring.stream().mapToDouble(p -> p[0]).max().getAsDouble()
                    && lat >= ring.stream().mapToDouble(p -> p[1]).min().getAsDouble()
                    && lat <= ring.stream().mapToDouble(p -> p[1]).max().getAsDouble();
            if (tags.containsAll(asked) && (inside || ring.stream().anyMatch(p -> distance(lat, lon, p[1], p[0]) <= dist))) {
                found.add("{\"tags\":[\"" + String.join("\",\"", tags) + "\"],\"location\":{\"type\":\"Polygon\",\"coordinates\":[["
                        + ring.stream().map(p -> "[" + p[0] + "," + p[1] + "]").collect(Collectors.joining(",")) + "]]}}");
            }
        }
        return "[" + String.join(",", found) + "]";
    }

    /** A straight walk at 5 km/h in three steps. */
    private static String directions(Map<String, String> q) {
        final String[] from = q.get("origin").split(","), to = q.get("destination").split(",");
        final double lat1 = Double.parseDouble(from[0]), lon1 = Double.parseDouble(from[1]);
        final double lat2 = Double.parseDouble(to[0]), lon2 = Double.parseDouble(to[1]);
        final long total = Math.round(distance(lat1, lon1, lat2, lon2) / (5000.0 / 3600));
        final StringBuilder leg = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            leg.append(t2("step", location("start_location", lat1 + (lat2 - lat1) * i / 3, lon1 + (lon2 - lon1) * i / 3)
                    + location("end_location", lat1 + (lat2 - lat1) * (i + 1) / 3, lon1 + (lon2 - lon1) * (i + 1) / 3)
                    + duration(total * (i + 1) / 3 - total * i / 3)));
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + t2("DirectionsResponse", t("status", "OK")
                + t2("route", t2("leg", leg + duration(total))));
    }

    private static String location(String name, double lat, double lng) {
        return t2(name, t("lat", lat) + t("lng", lng));
    }

    private static String duration(long seconds) {
        final long minutes = Math.max(1, Math.round(seconds / 60.0));
        return t2("duration", t("value", seconds) + t("text", minutes + (minutes == 1 ? " min" : " mins")));
    }

    // ---- particulate programme, damage reports, control --------------------------------------

    private String particulateLogin(String body) {
        final Map<?, ?> request = (Map<?, ?>) ((Map<?, ?>) json(body, new int[1])).get("request");
        final Map<?, ?> tech = (Map<?, ?>) request.get("technicalUser"), customer = (Map<?, ?>) request.get("customer");
        final Object number = customer.get("membershipNo");
        final Customer c = find((String) (number == null || number.equals("") ? customer.get("membershipTelNo") : number));
        if (!techUser.equals(tech.get("username")) || !techPassword.equals(tech.get("password"))
                || c == null || !c.password.equals(customer.get("password"))) {
            return "{\"error\":\"NO USER CREATED\"}";
        }
        final String key = UUID.randomUUID().toString().replace("-", "");
        keys.put(key, new Object[] {c, System.currentTimeMillis() + KEY_VALIDITY * 1000L});
        return "{\"authKey\":\"" + key + "\",\"validity\":" + KEY_VALIDITY + "}";
    }

    private String particulateCoins(String body) {
        final Object[] key = keys.get(((Map<?, ?>) json(body, new int[1])).get("auth_key"));
        if (key == null || (long) key[1] < System.currentTimeMillis()) {
            return "{\"error\":\"NOT VALID\"}";
        }
        final Customer c = (Customer) key[0];
        return "{\"available\":" + c.coins + ",\"spent\":" + c.spent + "}";
    }

    /** The JSON object, string or literal (null, or else its text) at p[0]. */
    private static Object json(String s, int[] p) {
        while (Character.isWhitespace(s.charAt(p[0]))) {
            p[0]++;
        }
        char c = s.charAt(p[0]);
        if (c == '{') {
            final Map<String, Object> map = new HashMap<>();
            p[0]++;
            while (true) {
                while (Character.isWhitespace(s.charAt(p[0])) || s.charAt(p[0]) == ',') {
                    p[0]++;
                }
                if (s.charAt(p[0]) == '}') {
                    p[0]++;
                    return map;
                }
                final String name = (String) json(s, p);
                p[0] = s.indexOf(':', p[0]) + 1;
                map.put(name, json(s, p));
            }
        }
        final StringBuilder b = new StringBuilder();
        if (c == '"') {
            while ((c = s.charAt(++p[0])) != '"') {
                if (c == '\\') {
                    c = s.charAt(++p[0]);
                    c = c == 'u' ? (char) Integer.parseInt(s.substring(p[0] + 1, (p[0] += 4) + 1), 16)
                            : c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
                }
                b.append(c);
            }
            p[0]++;
            return b.toString();
        }
        while (p[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(p[0])) < 0) {
            b.append(s.charAt(p[0]++));
        }
        return b.toString().equals("null") ? null : b.toString();
    }

    private void damage(HttpExchange ex, Map<String, String> f) throws IOException {
        final Customer c = find(f.getOrDefault("cuser", ""));
        if (!techUser.equals(f.get("tuser")) || !techPassword.equals(f.get("tpass"))) {
            send(ex, 401, "text/plain", "Technischer Benutzer unbekannt");
        } else if (c == null || !c.password.equals(f.get("cpass"))) {
            send(ex, 401, "text/plain", "Kunde nicht gefunden oder Passwort falsch");
        } else if (!bikes.containsKey(f.getOrDefault("bike", ""))) {
            send(ex, 400, "text/plain", "Rad nicht gefunden");
        } else if (f.getOrDefault("damage", "").isEmpty()) {
            send(ex, 400, "text/plain", "Schaden fehlt");
        } else {
            log.add("damage " + f.get("bike") + " " + c.number + " usagetype=" + f.getOrDefault("usagetype", "-")
                    + " damage=" + f.get("damage") + " text=" + f.getOrDefault("text", "").replace('\n', ' '));
            send(ex, 200, "text/plain", "OK");
        }
    }

    /** The lock reports the return: the rental becomes a trip with its price, owed by the customer. */
    private void controlReturn(HttpExchange ex, String number) throws IOException {
        final Bike b = bikes.get(number);
        if (b == null || b.renter == null) {
            send(ex, 409, "text/plain", "Rad " + number + " ist nicht ausgeliehen");
            return;
        }
        final long now = System.currentTimeMillis();
        final Trip trip = new Trip(b.renter, b, b.since, now, price(now - b.since));
        trips.add(trip);
        b.renter.saldo += trip.price;
        b.renter = null;
        b.code = null;
        log.add("return " + b.number + " " + trip.customer.number + " price=" + trip.price);
        send(ex, 200, "text/plain", "OK " + trip.price);
    }
}
