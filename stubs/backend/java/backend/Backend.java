// Backend replacement: a small working stand-in for the MyJoxko backend, which can't be had here. It answers every
// path that API.java calls with {code, message, data}, keeps its state in memory and starts from the data file
// stubs/backend/data.json (countries, operators and products, promotions, promotion codes, PIN codes). The SMS and
// email codes come from a plain stand-in for the sign-in service (sendCode): it prints the code and keeps it.
// Start: mvn -B test-compile exec:java -Dexec.mainClass=backend.Backend -Dexec.classpathScope=test -Dexec.arguments=PORT
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class Backend implements AutoCloseable {

    private static final File DIR = new File("stubs/backend");
    private static final Gson GSON = new Gson();

    /** An answer other than 200: its code and message go into the envelope. */
    private static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    /** A customer account (info is the Account the client parses) and what hangs on it. */
    private static class Customer {
        JsonObject info;
        final Set<String> devices = new HashSet<>();
        String token, signature;
        int promocodeId;
        final List<JsonObject> cart = new ArrayList<>(), history = new ArrayList<>(), favourites = new ArrayList<>(),
                favouriteInfos = new ArrayList<>(), heads = new ArrayList<>(), messages = new ArrayList<>();
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Customer> accounts = new HashMap<>(); // by phone number
    private final Map<String, String> codes = new HashMap<>(); // last code sent, by phone number or email
    private JsonObject data;
    private int lastId;
    private String host;

    public Backend(int port) throws IOException {
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new Backend(Integer.parseInt(args[0]));
        System.out.println("Backend replacement on http://127.0.0.1:" + args[0] + " (Ctrl-C stops it)");
    }

    /** Starts once per JVM on the port in the system property backend.port; Robolectric may load this class twice. */
    public static synchronized Backend startForTests() throws Exception {
        Object running = System.getProperties().get("backend.instance");
        if (running instanceof Backend) return (Backend) running;
        if (running != null) ((AutoCloseable) running).close(); // started by another class loader
        Backend backend = new Backend(Integer.parseInt(System.getProperty("backend.port", "8080")));
        System.getProperties().put("backend.instance", backend);
        return backend;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Back to the data file, with no accounts. */
    public synchronized void reset() throws IOException {
        data = JsonParser.parseString(Files.readString(new File(DIR, "data.json").toPath())).getAsJsonObject();
        accounts.clear();
        codes.clear();
        lastId = 1000;
    }

    /** The last SMS or email code sent to this number or address and not used yet. */
    public synchronized String lastCode(String numberOrEmail) {
        return codes.get(numberOrEmail);
    }

    /** Stand-in for the sign-in service that sends SMS and email codes. */
    private void sendCode(String to) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(to, code);
        System.out.println("[sign-in stand-in] code for " + to + ": " + code);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        host = exchange.getRequestHeaders().getFirst("Host");
        File logo = new File(DIR, new File(path).getName());
        if (path.startsWith("/logo/") && logo.isFile()) {
            send(exchange, 200, "image/png", Files.readAllBytes(logo.toPath()));
            return;
        }
        int code = 200;
        String message = "";
        JsonElement out;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject in = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            out = route(path, in);
        } catch (Fail f) {
            code = f.code;
            message = f.getMessage();
            out = JsonNull.INSTANCE;
        } catch (RuntimeException e) {
            code = 400;
            message = "Bad request: " + e;
            out = JsonNull.INSTANCE;
        }
        JsonObject response = obj("code", code, "message", message);
        response.add("data", out);
        send(exchange, code, "application/json", response.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private JsonElement route(String path, JsonObject in) {
        if (path.equals("/login")) return login(in);
        if (path.equals("/country_available")) return data.get("countries");
        Customer c = null;
        for (Customer a : accounts.values()) {
            if (a.token != null && a.token.equals(str(in, "token")) && a.signature.equals(str(in, "signature"))) c = a;
        }
        if (c == null) throw new Fail(401, "");
        JsonObject a = c.info;
        switch (path) {
            case "/logout":
                c.token = null;
                return JsonNull.INSTANCE;
            case "/account_getByLogin":
                return obj("data", a);
            case "/account_update":
                return updateAccount(c, in);
            case "/notification": {
                int active = 0, unread = 0;
                for (JsonElement p : data.getAsJsonArray("promotions")) if (isActive(p.getAsJsonObject())) active++;
                for (JsonObject h : c.heads) if (num(h, "isRead") == 0) unread++;
                return obj("promoactive", active, "newMessage", unread, "solde", dbl(a, "solde"));
            }
            case "/message_create": {
                JsonObject tag = find(data.getAsJsonArray("message_tags"), "message_type_id", num(in, "tag_id"));
                addMessage(c, str(in, "object"), tag, str(in, "message"), 1);
                return JsonNull.INSTANCE;
            }
            case "/messages/list":
                return page(messages(c, in.has("filter") ? in.getAsJsonObject("filter") : new JsonObject()), in);
            case "/message_read": {
                JsonObject head = find(c.heads, "message_head_id", num(in, "message_head_id"));
                head.addProperty("isRead", 1);
                List<JsonObject> conversation = new ArrayList<>();
                for (JsonObject m : c.messages) {
                    if (num(m, "head_number") != num(head, "message_head_id")) continue;
                    m.addProperty("isRead", 1);
                    conversation.add(0, m); // newest first
                }
                return page(conversation, in);
            }
            case "/message_answer": {
                JsonObject head = find(c.heads, "message_head_id", num(in, "message_head_id"));
                head.addProperty("last_message", now());
                c.messages.add(obj("head_number", num(head, "message_head_id"), "content", str(in, "message"), "date", now(), "isFromMe", 1, "isRead", 1));
                return JsonNull.INSTANCE;
            }
            case "/message_delete": {
                int id = num(find(c.heads, "message_head_id", num(in, "message_head_id")), "message_head_id");
                c.heads.removeIf(h -> num(h, "message_head_id") == id);
                c.messages.removeIf(m -> num(m, "head_number") == id);
                return JsonNull.INSTANCE;
            }
            case "/favourite_create": {
                JsonObject favourite = obj("id", ++lastId, "account_id", num(a, "id"), "is_actif", 1, "edit_date", now(), "creation_date", now(),
                        "lastname", str(in, "lastname"), "link_photo", in.has("link_photo") ? str(in, "link_photo") : "");
                addFavouriteInfo(c, num(favourite, "id"), 1, num(in, "country_id"), str(in, "favourite_number"));
                c.favourites.add(favourite);
                return JsonNull.INSTANCE;
            }
            case "/favourite_update": {
                JsonObject favourite = find(c.favourites, "id", num(in, "favourite_id"));
                favourite.addProperty("lastname", str(in, "lastname"));
                if (in.has("link_photo")) favourite.addProperty("link_photo", str(in, "link_photo"));
                favourite.addProperty("edit_date", now());
                return JsonNull.INSTANCE;
            }
            case "/favourite_getList":
                return GSON.toJsonTree(c.favourites);
            case "/favourite_getAllinfo": {
                int id = num(find(c.favourites, "id", num(in, "favourite_id")), "id");
                JsonArray infos = new JsonArray();
                for (JsonObject i : c.favouriteInfos) if (num(i, "favourite_id") == id) infos.add(i);
                return infos;
            }
            case "/favourite_delete": {
                int id = num(find(c.favourites, "id", num(in, "favourite_id")), "id");
                c.favourites.removeIf(f -> num(f, "id") == id);
                c.favouriteInfos.removeIf(i -> num(i, "favourite_id") == id);
                return JsonNull.INSTANCE;
            }
            case "/favourite_add_service":
                find(c.favourites, "id", num(in, "favourite_id"));
                addFavouriteInfo(c, num(in, "favourite_id"), num(in, "service_id"), num(in, "country_id"), str(in, "favourite_number"));
                return JsonNull.INSTANCE;
            case "/favourite_delete_service":
                if (!c.favouriteInfos.removeIf(i -> num(i, "favourite_id") == num(in, "favourite_id") && num(i, "id") == num(in, "favourite_service_id")))
                    throw new Fail(404, "Unknown favourite service");
                return JsonNull.INSTANCE;
            case "/product_getServiceAvailable":
                return data.get("services");
            case "/product_getByNumberAndService":
            case "/product_getSupplierAvailableByServiceCountry": {
                JsonObject country = find(data.getAsJsonArray("countries"), "id", num(in, "country_id"));
                String number = in.has("number") ? str(in, "number") : null;
                String national = number == null ? "" : number.substring(number.startsWith(str(country, "prefixNumber")) ? str(country, "prefixNumber").length() : 0);
                JsonArray operators = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("operators")) {
                    JsonObject op = e.getAsJsonObject();
                    boolean numberMatches = number == null;
                    for (JsonElement p : op.getAsJsonArray("prefixes")) numberMatches |= national.startsWith(p.getAsString());
                    if (numberMatches && num(op, "country_id") == num(country, "id") && num(op, "service_id") == num(in, "service_id")) operators.add(topupOperator(op));
                }
                return operators;
            }
            case "/account_crediter": {
                String pin = str(in, "pincode");
                JsonObject pins = data.getAsJsonObject("pincodes");
                if (pin == null || !pins.has(pin)) throw new Fail(404, "Invalid or already used PIN code");
                double value = pins.remove(pin).getAsDouble(), old = dbl(a, "solde");
                a.addProperty("solde", round(old + value));
                c.history.add(0, history(c, 3, 0, pin, str(a, "number"), value, value, old, null));
                return obj("credit_value", String.format(Locale.US, "%.2f €", value), "solde", String.format(Locale.US, "%.2f €", dbl(a, "solde")));
            }
            case "/transaction_getList_shopping_cart":
                return GSON.toJsonTree(cart(c));
            case "/transaction_push_shopping_cart": {
                JsonObject op = null, product = null;
                for (JsonElement o : data.getAsJsonArray("operators")) {
                    for (JsonElement p : o.getAsJsonObject().getAsJsonArray("products")) {
                        if (num(p.getAsJsonObject(), "id") == num(in, "product_id")) { op = o.getAsJsonObject(); product = p.getAsJsonObject(); }
                    }
                }
                if (product == null) throw new Fail(404, "Unknown product");
                double price = round(dbl(in, "price_selected")), fv = facial(op, price), promoted = promoted(op, price);
                if (price < dbl(product, "min_price") || price > dbl(product, "max_price")) throw new Fail(400, "Invalid amount");
                String number = str(in, "beneficiaire");
                checkNumber(num(op, "country_id"), number);
                c.cart.add(obj("transaction_id", ++lastId, "product_id", num(product, "id"), "product_name", str(product, "name"),
                        "description", str(op, "name") + " " + str(product, "description"), "fv_selected", fv, "fv_selected_format", format(op, fv),
                        "fv_promoted", promoted, "fv_promoted_format", format(op, promoted), "price_selected", price, "discount", 0.0,
                        "beneficiary_number", number, "format_fv", "X_" + str(currency(op), "code"), "supplier_id", num(op, "id")));
                return JsonNull.INSTANCE;
            }
            case "/transaction_delete_shopping_cart":
                if (!c.cart.removeIf(i -> num(i, "transaction_id") == num(in, "transaction_id"))) throw new Fail(404, "Unknown cart item");
                return JsonNull.INSTANCE;
            case "/transaction_valid_shopping_cart":
                return validateCart(c);
            case "/transaction_promocodeAvailable": {
                JsonArray out = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("promocodes")) {
                    JsonObject code = e.getAsJsonObject().deepCopy();
                    if (!isAvailable(c, code)) continue;
                    double sum = 0;
                    for (JsonObject item : c.cart) sum += discount(code, item);
                    code.addProperty("account_id", num(a, "id"));
                    code.addProperty("nbUse_act", uses(c, code));
                    code.addProperty("selected", num(code, "id") == c.promocodeId ? 1 : 0);
                    code.addProperty("sum_discount", round(sum));
                    out.add(code);
                }
                return out;
            }
            case "/transaction_usePromocode": {
                c.promocodeId = 0;
                if (str(in, "promocode").equals("null")) return JsonNull.INSTANCE;
                JsonObject code = find(data.getAsJsonArray("promocodes"), "referenceCode", str(in, "promocode"));
                if (!isAvailable(c, code)) throw new Fail(404, "This promotion code can't be used on this cart");
                c.promocodeId = num(code, "id");
                return JsonNull.INSTANCE;
            }
            case "/promotion_paginate": {
                List<JsonObject> promotions = new ArrayList<>();
                for (JsonElement e : data.getAsJsonArray("promotions")) {
                    JsonObject p = e.getAsJsonObject().deepCopy(), op = find(data.getAsJsonArray("operators"), "id", num(p, "supplier_id"));
                    p.add("supplier", obj("id", num(op, "id"), "country_id", num(op, "country_id"), "service_id", num(op, "service_id"),
                            "name", str(op, "name"), "logo", "http://" + host + "/logo/" + str(op, "logo"), "generic_name", str(op, "generic_name"),
                            "description", str(op, "description"), "country", find(data.getAsJsonArray("countries"), "id", num(op, "country_id")),
                            "service", find(data.getAsJsonArray("services"), "id", num(op, "service_id")), "is_actif", 1));
                    promotions.add(p);
                }
                return page(promotions, in);
            }
            case "/transactions":
                return page(c.history, in);
            case "/transaction_facture": {
                for (JsonObject h : c.history) {
                    JsonObject t = h.get("transaction").isJsonNull() ? null : h.getAsJsonObject("transaction");
                    if (t == null || !str(t, "transaction_reference").equals(str(in, "reference"))) continue;
                    byte[] pdf = pdf("MyJoxko - Facture", "Reference : " + str(t, "transaction_reference"), "Date : " + str(t, "creation_date").substring(0, 10),
                            "Produit : " + str(t, "product_name") + " (" + str(t, "supplier", "name") + ")", "Beneficiaire : +" + str(t, "beneficiary_number"),
                            String.format(Locale.US, "Valeur faciale : %.2f %s", dbl(t, "fv_promoted"), str(t, "currency", "code")),
                            String.format(Locale.US, "Prix : %.2f EUR", dbl(t, "price_selected")), String.format(Locale.US, "Remise : %.2f EUR", dbl(t, "discount")),
                            String.format(Locale.US, "Total paye : %.2f EUR", -dbl(h, "credit_value")));
                    return obj("facture_base64", Base64.getEncoder().encodeToString(pdf));
                }
                throw new Fail(404, "Unknown transaction");
            }
            default:
                throw new Fail(404, "Unknown path " + path);
        }
    }

    private JsonElement login(JsonObject in) {
        String number = str(in, "number"), uuid = str(in, "uuid");
        JsonObject country = find(data.getAsJsonArray("countries"), "id", num(in, "country_id"));
        if (!isValidNumber(country, number)) throw new Fail(401, "");
        Customer c = accounts.get(number);
        if (c == null || !c.devices.contains(uuid)) {
            checkCode(number, str(in, "sms_code"), 457, 447);
            if (c == null) {
                c = new Customer();
                c.info = obj("id", ++lastId, "UUID", UUID.randomUUID().toString(), "country_id", num(country, "id"), "firstname", "", "lastname", "",
                        "email", "", "birthdate", "", "number", number, "solde", 0.0, "solde_currency", "EUR", "total_achat_livraison", 0, "statut_vip", 0, "country", country);
                JsonObject welcome = data.getAsJsonObject("welcome_message");
                addMessage(c, str(welcome, "object"), find(data.getAsJsonArray("message_tags"), "message_type_id", num(welcome, "tag_id")), str(welcome, "content"), 0);
                accounts.put(number, c);
            }
            c.devices.add(uuid);
        }
        c.token = UUID.randomUUID().toString();
        c.signature = new java.math.BigInteger(128, random).toString(16);
        return obj("token", c.token, "signature", c.signature, "account", c.info);
    }

    /** 'required' sends a code when none is given, 'invalid' answers a wrong one. */
    private void checkCode(String to, String given, int required, int invalid) {
        if (given == null) {
            sendCode(to);
            throw new Fail(required, "A code was sent to " + to);
        }
        if (!given.equals(codes.get(to))) throw new Fail(invalid, "Invalid code");
        codes.remove(to);
    }

    private JsonElement updateAccount(Customer c, JsonObject in) {
        JsonObject a = c.info;
        String number = str(in, "number"), email = str(in, "email");
        if (number != null && !number.equals(str(a, "number"))) {
            JsonObject country = find(data.getAsJsonArray("countries"), "id", num(in, "country_id"));
            if (!isValidNumber(country, number)) throw new Fail(400, "Invalid phone number");
            if (accounts.containsKey(number)) throw new Fail(409, "This number belongs to another account");
            checkCode(number, str(in, "sms_code"), 457, 447);
            accounts.remove(str(a, "number"));
            accounts.put(number, c);
            a.add("country", country);
        }
        if (email != null && !email.isEmpty() && !email.equals(str(a, "email"))) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Invalid email address");
            checkCode(email, str(in, "email_code"), 458, 448);
        }
        for (String key : new String[]{"firstname", "lastname", "birthdate", "email", "number", "country_id"}) {
            if (in.has(key)) a.add(key, in.get(key));
        }
        return obj("data", a);
    }

    private void addMessage(Customer c, String object, JsonObject tag, String content, int fromMe) {
        int id = ++lastId;
        c.heads.add(obj("message_head_id", id, "last_message", now(), "isRead", fromMe, "head", obj("object", object, "status", "Ouvert", "Tag", tag)));
        c.messages.add(obj("head_number", id, "content", content, "date", now(), "isFromMe", fromMe, "isRead", fromMe));
    }

    /** The conversations that pass the filter (dates yyyy-MM-dd, objet, tag_id, status, isRead), latest first. */
    private static List<JsonObject> messages(Customer c, JsonObject filter) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject h : c.heads) {
            JsonObject head = h.getAsJsonObject("head");
            String day = str(h, "last_message").substring(0, 10);
            if (filter.has("date_min") && day.compareTo(str(filter, "date_min")) < 0) continue;
            if (filter.has("date_max") && day.compareTo(str(filter, "date_max")) > 0) continue;
            if (filter.has("objet") && !str(head, "object").toLowerCase().contains(str(filter, "objet").toLowerCase())) continue;
            if (filter.has("tag_id") && num(head.getAsJsonObject("Tag"), "message_type_id") != num(filter, "tag_id")) continue;
            if (filter.has("status") && !str(head, "status").equals(str(filter, "status"))) continue;
            if (filter.has("isRead") && num(h, "isRead") != num(filter, "isRead")) continue;
            out.add(h);
        }
        out.sort((x, y) -> str(y, "last_message").compareTo(str(x, "last_message")));
        return out;
    }

    private void addFavouriteInfo(Customer c, int favouriteId, int serviceId, int countryId, String number) {
        checkNumber(countryId, number);
        c.favouriteInfos.add(obj("id", ++lastId, "favourite_id", favouriteId, "is_actif", 1, "service_id", serviceId, "country_id", countryId,
                "reference_beneficiaire", number, "creation_date", now(), "edit_date", now()));
    }

    /** Numbers are digits with the country prefix; the country's sizes count the prefix too. */
    private static boolean isValidNumber(JsonObject country, String number) {
        return number != null && number.matches("\\d+") && number.startsWith(str(country, "prefixNumber"))
                && number.length() >= num(country, "phone_size_min") && number.length() <= num(country, "phone_size_max");
    }

    private void checkNumber(int countryId, String number) {
        if (!isValidNumber(find(data.getAsJsonArray("countries"), "id", countryId), number)) throw new Fail(446, "Invalid number");
    }

    private JsonObject topupOperator(JsonObject op) {
        JsonArray products = new JsonArray();
        for (JsonElement e : op.getAsJsonArray("products")) {
            JsonObject p = e.getAsJsonObject();
            double min = dbl(p, "min_price"), max = dbl(p, "max_price");
            products.add(obj("id", num(p, "id"), "product_type_id", num(p, "product_type_id"),
                    "product_types", find(data.getAsJsonArray("product_types"), "id", num(p, "product_type_id")),
                    "name", str(p, "name"), "description", str(p, "description"),
                    "min_price", String.format(Locale.US, "%.2f EUR", min), "max_price", String.format(Locale.US, "%.2f EUR", max),
                    "min_fv_format", format(op, facial(op, min)), "max_fv_format", format(op, facial(op, max)),
                    "min_fv_format_with_bonus", promoted(op, min) == facial(op, min) ? null : format(op, promoted(op, min)),
                    "max_fv_format_with_bonus", promoted(op, max) == facial(op, max) ? null : format(op, promoted(op, max))));
        }
        byte[] logo;
        try {
            logo = Files.readAllBytes(new File(DIR, str(op, "logo")).toPath());
        } catch (IOException e) {
            throw new Fail(500, e.toString());
        }
        return obj("id", num(op, "id"), "generic_name", str(op, "generic_name"), "name", str(op, "name"), "description", str(op, "description"),
                "logo", Base64.getEncoder().encodeToString(logo), "services", find(data.getAsJsonArray("services"), "id", num(op, "service_id")),
                "service_id", num(op, "service_id"), "products", products);
    }

    private JsonObject currency(JsonObject op) {
        return find(data.getAsJsonArray("currencies"), "id", num(op, "currency_id"));
    }

    /** The face value, in the operator's currency, of a price in euros. */
    private double facial(JsonObject op, double price) {
        return round(price * dbl(currency(op), "euro_devise"));
    }

    /** The face value with the bonus of the operator's active promotion covering this price, if any. */
    private double promoted(JsonObject op, double price) {
        double fv = facial(op, price);
        for (JsonElement e : data.getAsJsonArray("promotions")) {
            JsonObject p = e.getAsJsonObject();
            if (num(p, "supplier_id") != num(op, "id") || !isActive(p) || price < dbl(p, "min_price") || price > dbl(p, "max_price")) continue;
            return round(num(p, "is_pourcent") == 1 ? fv * (1 + dbl(p, "bonus_max") / 100) : fv + dbl(p, "bonus_max"));
        }
        return fv;
    }

    private String format(JsonObject op, double value) {
        return String.format(Locale.US, "%.2f %s", value, str(currency(op), "code"));
    }

    private static boolean isActive(JsonObject promotion) {
        String now = now();
        return num(promotion, "is_actif") == 1 && str(promotion, "date_begin").compareTo(now) <= 0 && str(promotion, "date_end").compareTo(now) >= 0;
    }

    private int uses(Customer c, JsonObject code) {
        int n = 0;
        for (JsonObject h : c.history) {
            if (!h.get("transaction").isJsonNull() && num(h.getAsJsonObject("transaction"), "codePromo_id") == num(code, "id")) n++;
        }
        return n;
    }

    /** Not expired, not used up by this customer, and lowering the price of something in the cart. */
    private boolean isAvailable(Customer c, JsonObject code) {
        boolean lowers = false;
        for (JsonObject item : c.cart) lowers |= discount(code, item) > 0;
        return lowers && str(code, "date_max").compareTo(now()) >= 0 && uses(c, code) < num(code, "nbUse_max");
    }

    private static double discount(JsonObject code, JsonObject item) {
        if (code == null || (num(code, "supplier_id") != 0 && num(code, "supplier_id") != num(item, "supplier_id"))) return 0;
        double price = dbl(item, "price_selected");
        return round(num(code, "is_pourcent") == 1 ? price * dbl(code, "value") / 100 : Math.min(dbl(code, "value"), price));
    }

    /** The cart items with the discount of the applied promotion code. */
    private List<JsonObject> cart(Customer c) {
        JsonObject code = c.promocodeId == 0 ? null : find(data.getAsJsonArray("promocodes"), "id", c.promocodeId);
        for (JsonObject item : c.cart) item.addProperty("discount", discount(code, item));
        return c.cart;
    }

    private JsonElement validateCart(Customer c) {
        JsonObject a = c.info;
        double total = 0;
        for (JsonObject item : cart(c)) total += dbl(item, "price_selected") - dbl(item, "discount");
        if (c.cart.isEmpty()) throw new Fail(400, "The cart is empty");
        if (round(total) > dbl(a, "solde")) throw new Fail(420, "Your balance is too low");
        JsonObject code = c.promocodeId == 0 ? null : find(data.getAsJsonArray("promocodes"), "id", c.promocodeId);
        int cartRef = ++lastId;
        for (JsonObject item : c.cart) {
            JsonObject op = find(data.getAsJsonArray("operators"), "id", num(item, "supplier_id"));
            double old = dbl(a, "solde"), paid = round(dbl(item, "price_selected") - dbl(item, "discount"));
            int id = num(item, "transaction_id");
            String reference = String.format("MJ%08d", id), now = now();
            JsonObject transaction = obj("id", id, "account_id", num(a, "id"), "shopping_cart_ref", cartRef, "edit_date", now, "creation_date", now,
                    "transaction_reference", reference, "product_id", num(item, "product_id"), "product_name", str(item, "product_name"),
                    "product_description", str(item, "description"), "is_requested", 1, "fv_selected", dbl(item, "fv_selected"),
                    "price_selected", dbl(item, "price_selected"), "fv_promoted", dbl(item, "fv_promoted"), "fee", 0.0, "discount", dbl(item, "discount"),
                    "transaction_state_id", 3, "beneficiary_number", str(item, "beneficiary_number"),
                    "codePromo_id", dbl(item, "discount") > 0 ? num(code, "id") : 0, "service_id", num(op, "service_id"), "supplier_id", num(op, "id"),
                    "provider_id", 1, "supplier", obj("id", num(op, "id"), "service_id", num(op, "service_id"), "country_id", num(op, "country_id"),
                            "is_actif", 1, "name", str(op, "name"), "description", str(op, "description"), "generic_name", str(op, "generic_name"),
                            "logo", "http://" + host + "/logo/" + str(op, "logo")),
                    "format_fv", str(item, "format_fv"), "promocode", dbl(item, "discount") > 0 ? code : null, "currency", currency(op),
                    "currency_id", num(op, "currency_id"), "reclamation_link", "");
            a.addProperty("solde", round(old - paid));
            a.addProperty("total_achat_livraison", num(a, "total_achat_livraison") + 1);
            c.history.add(0, history(c, 1, id, reference, str(item, "beneficiary_number"), dbl(item, "price_selected"), -paid, old, transaction));
        }
        c.cart.clear();
        c.promocodeId = 0;
        return obj("total", round(total), "solde", dbl(a, "solde"));
    }

    private JsonObject history(Customer c, int type, int transactionId, String reference, String number, double price, double credit, double old, JsonObject transaction) {
        String prefix = "";
        for (JsonElement e : data.getAsJsonArray("countries")) {
            String p = str(e.getAsJsonObject(), "prefixNumber");
            if (transaction != null && number.startsWith(p)) prefix = p;
        }
        return obj("id", ++lastId, "transaction_id", transactionId, "type_operation_id", type, "account_id", num(c.info, "id"),
                "currency", transaction == null ? 0 : num(transaction, "currency_id"), "reference", reference, "beneficiary_prefix_format", prefix,
                "beneficiary_number_format", number.substring(prefix.length()), "beneficiaire", number, "price", price, "credit_value", credit,
                "old_solde", old, "new_solde", round(old + credit), "date_creation", now(),
                "type_operation", find(data.getAsJsonArray("operation_types"), "id", type), "transaction", transaction);
    }

    /** A one-page PDF (Helvetica) with one line of text per argument. */
    private static byte[] pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 60 800 Td 18 TL");
        for (String line : lines) {
            String ascii = Normalizer.normalize(line, Normalizer.Form.NFD).replaceAll("[^\\x20-\\x7E]", "");
            text.append(" (").append(ascii.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
        }
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    // ----- JSON helpers -----

    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
        return o;
    }

    /** The part of the list that pagin {limit, offset} asks for (all of it without them). */
    private static JsonArray page(List<JsonObject> list, JsonObject in) {
        JsonObject p = in.has("pagin") ? in.getAsJsonObject("pagin") : new JsonObject();
        int offset = p.has("offset") ? num(p, "offset") : 0, end = p.has("limit") ? offset + num(p, "limit") : list.size();
        JsonArray out = new JsonArray();
        for (int i = offset; i < Math.min(end, list.size()); i++) out.add(list.get(i));
        return out;
    }

    private static JsonObject find(Iterable<?> list, String key, Object value) {
        for (Object o : list) {
            JsonObject e = o instanceof JsonElement ? ((JsonElement) o).getAsJsonObject() : (JsonObject) o;
            if (e.has(key) && e.get(key).getAsString().equals(String.valueOf(value))) return e;
        }
        throw new Fail(404, "Unknown " + key + " " + value);
    }

    /** The string at a path of keys, or null. */
    private static String str(JsonObject o, String... keys) {
        for (int i = 0; i < keys.length - 1; i++) o = o.getAsJsonObject(keys[i]);
        JsonElement e = o.get(keys[keys.length - 1]);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int num(JsonObject o, String key) {
        return o.get(key).getAsInt();
    }

    private static double dbl(JsonObject o, String key) {
        return o.get(key).getAsDouble();
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
