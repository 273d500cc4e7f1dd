// Stand-in for the app's server: the HTTP API under https://ap.station.example/api/ (SpAppURL.URL_FOR_APP),
// serving only the endpoints the app's native calls use. The app's real server cannot be had here.
// JDK only. Lists and pages come from the JSON files in System.getProperty("standin.data", "stubs/data");
// what the app sends is kept in memory and exposed to tests through the public methods below.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiStandIn {

    private static ApiStandIn instance;

    /** Fields of a prize that can be used (use_X) and required (require_X). */
    private static final String[] PRIZE_FIELDS = {"address", "name", "furigana", "nickname", "age", "sex",
            "mailaddress", "tel", "blood", "keyword", "present", "impression", "pic", "movie"};

    private final Path dataDir;
    private final Map<String, Function<Req, Object>> routes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    // Data read from the data files (reset() reads them again).
    private Map<String, Object> app, geo, weather, news, info, layouts, programs, prizes, points;
    private final Set<String> images = new HashSet<>();
    private int requiredVersion;
    private Map<String, Object> emergeEvent;

    // What the app sent.
    private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> tokens = new HashMap<>();
    private final List<Map<String, String>> pointLedger = new ArrayList<>();
    private final Set<String> pointUsers = new LinkedHashSet<>();
    private final List<Map<String, Object>> messages = new ArrayList<>();
    private final List<Map<String, Object>> contributions = new ArrayList<>();
    private final List<Map<String, Object>> prizeEntries = new ArrayList<>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private final Map<String, Map<String, Long>> steps = new HashMap<>();
    private final Map<String, Map<String, Long>> stepDetails = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private int lastRecordId;

    private ApiStandIn(Path dataDir) {
        this.dataDir = dataDir;
        String i = "interface/";
        routes.put("version_info_android.json", r -> versionInfo());
        routes.put(i + "user/reg_user.php", this::regUser);
        routes.put(i + "user/upd_user.php", this::updUser);
        routes.put(i + "user/reg_android_token.php", this::regToken);
        routes.put(i + "get_pref_list.php", r -> geo.get("prefs"));
        routes.put(i + "get_city_list.php", r -> geo.get("cities"));
        routes.put(i + "weather/get_weather_city_list.php", r -> geo.get("weather_cities"));
        routes.put(i + "weather/get_top_weather.php", this::topWeather);
        routes.put(i + "nozopon/get_nozopon.php", r -> app.get("nozopon"));
        // No event: an empty body, which the app's EmergencyEventSwitch passes through.
        routes.put(i + "emerge_event/get_event.php", r -> emergeEvent == null ? "" : emergeEvent);
        routes.put(i + "info_msg/get_list2.php", r -> infoList());
        routes.put(i + "information/get_count.php", this::infoCount);
        routes.put(i + "point/get_point.php", r -> Map.of("point", String.valueOf(pointTotal(r.p("uuid")))));
        routes.put(i + "point/add_point_history.php", this::addPoint);
        routes.put(i + "point/check_point_login.php",
                r -> Map.of("result", pointUsers.contains(r.p("user_name")) ? "1" : "-1"));
        routes.put("public_html/interface/news/get_top_news2.php", this::topNews);
        // The national news list (SpAppURL.TOP_ZENKOKU_NEWS_JSON).
        routes.put("public_html/uploads/news/station_news_zenkoku5.json", r -> newsItems(list(news.get("zenkoku"))));
        routes.put(i + "msg/get_program_layout.php", r -> layout("msg", r.p("layout_id")));
        routes.put(i + "msg/send_msg.php", r -> send(r, messages, "detail", "programId"));
        routes.put(i + "msg/upload_msg_pic.php", r -> upload(r, "msg", messages));
        routes.put(i + "contribution/get_program_layout.php", r -> layout("contribution", r.p("layout_id")));
        routes.put(i + "contribution/get_program_list.php", r -> programList());
        routes.put(i + "contribution/get_program_note.php", this::programNote);
        routes.put(i + "contribution/send_contribution.php", r -> List.of(send(r, contributions, "recordId", "pg_id")));
        routes.put(i + "contribution/upload_contribution_mov.php", r -> upload(r, "contribution", contributions));
        routes.put(i + "prize/get_prize.php", this::prize);
        routes.put(i + "prize/get_prize_check.php", this::prizeCheck);
        routes.put(i + "prize/send_prize_entry.php", this::sendPrize);
        routes.put(i + "prize/upload_prize_pic.php", r -> upload(r, "prize", prizeEntries));
        routes.put(i + "pedometer/add_daily_step.php", this::addSteps);
        routes.put(i + "pedometer/add_yesterday_step.php", this::addSteps);
        routes.put(i + "pedometer/detail_step_log.php", this::detailSteps);
        reset();
    }

    /**
     * Starts the stand-in once per class loader and returns it; later calls return the same one. Each Robolectric
     * sandbox has its own class loader: the port goes to the sandbox that asked last.
     */
    private static final String HOST = "ap.station.example";
    private static final String SERVER_KEY = "standin.server";
    private HttpsServer server;

    public static synchronized ApiStandIn start() {
        if (instance == null || System.getProperties().get(SERVER_KEY) != instance.server) {
            stop();
            ApiStandIn standIn = new ApiStandIn(Path.of(System.getProperty("standin.data", "stubs/data")));
            try {
                standIn.listen(Integer.getInteger("standin.port", 443));
            } catch (Exception e) {
                throw new IllegalStateException("API stand-in could not start", e);
            }
            instance = standIn;
        }
        return instance;
    }

    /** Stops whichever stand-in holds the port, so that the app finds no server. */
    public static synchronized void stop() {
        Object running = System.getProperties().remove(SERVER_KEY);
        if (running instanceof HttpServer) {
            ((HttpServer) running).stop(0);
        }
        instance = null;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("API stand-in listening on " + HOST + ":" + Integer.getInteger("standin.port", 443));
        Thread.currentThread().join();
    }

    private void listen(int port) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("javax.net.ssl.trustStore")))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Listens where the app will connect: the address that the hosts file (jdk.net.hosts.file) gives the API host.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread t = new Thread(task, "api-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/api/", this::handle);
        // Started from a daemon thread so that its dispatcher thread is a daemon too and never keeps a
        // test JVM alive; main() blocks on its own.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
        this.server = server;
        System.getProperties().put(SERVER_KEY, server);
    }

    // ---- Test API --------------------------------------------------------------------------

    /** Forgets everything the app sent and reads the data files again (required_version and event too). */
    public synchronized void reset() {
        app = data("app.json");
        geo = data("geo.json");
        weather = map(data("weather.json").get("weather"));
        news = data("news.json");
        info = data("info_msg.json");
        layouts = data("layouts.json");
        programs = data("contribution_programs.json");
        prizes = data("prizes.json");
        points = data("points.json");
        requiredVersion = num(map(app.get("version_info")).get("required_version"));
        Map<String, Object> event = map(app.get("emerge_event"));
        emergeEvent = Boolean.TRUE.equals(event.get("active")) ? event(event) : null;
        images.clear();
        for (Object o : list(info.get("info_msg"))) {
            image("uploads/info_msg/", str(map(o).get("thumb_file")));
        }
        for (String kind : new String[] {"local", "zenkoku"}) {
            for (Object o : list(news.get(kind))) {
                String url = str(map(o).get("img_url"));
                String own = "https://" + HOST + "/api/";
                if (url.startsWith(own)) {
                    image("", url.substring(own.length()));
                }
            }
        }
        for (Object o : list(prizes.get("prizes"))) {
            image("uploads/prize/", str(map(o).get("app_img_filename1")));
        }
        users.clear();
        tokens.clear();
        pointLedger.clear();
        pointUsers.clear();
        for (Object o : list(points.get("users"))) {
            pointUsers.add(str(o));
        }
        messages.clear();
        contributions.clear();
        prizeEntries.clear();
        uploads.clear();
        steps.clear();
        stepDetails.clear();
        requests.clear();
        lastRecordId = 0;
    }

    /** Sets required_version of version_info_android.json. */
    public synchronized void setRequiredVersion(int version) {
        requiredVersion = version;
    }

    /** Makes emerge_event/get_event.php answer this event. */
    public synchronized void setEmergencyEvent(int id, String linkUrl, int dispIntervalMinutes, String btnText) {
        emergeEvent = event(Map.of("id", id, "link_url", linkUrl, "disp_interval", dispIntervalMinutes, "btn_text", btnText));
    }

    /** Makes emerge_event/get_event.php answer that there is no event (an empty body). */
    public synchronized void clearEmergencyEvent() {
        emergeEvent = null;
    }

    /** Opens or closes a program of contribution_programs.json: get_program_list answers only the open ones. */
    public synchronized void setProgramOpen(String sysProgramId, boolean open) {
        find(list(programs.get("programs")), "sys_program_id", sysProgramId).put("open", open);
    }

    /** Replaces the info messages (info_msg/get_list2, information/get_count): each message, info_id, link_url, thumb_file, date. */
    public synchronized void setInfoMessages(List<Map<String, Object>> messages) {
        info.put("info_msg", new ArrayList<Object>(messages));
    }

    /** Stores a prize entry of this prize id (k_id) by this user (rnb_id), as send_prize_entry.php does (for tests that skip the form). */
    public synchronized void addPrizeEntry(String prizeId, String userId) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("k_id", prizeId);
        entry.put("rnb_id", userId);
        store(prizeEntries, entry);
    }

    /** Registers a user as reg_user.php does (for tests that skip the splash screen) and returns its key. */
    public synchronized String addUser(String id) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        for (byte b : bytes) {
            key.append(String.format("%02x", b));
        }
        Map<String, String> user = new LinkedHashMap<>();
        user.put("key", key.toString());
        users.put(id, user);
        return key.toString();
    }

    /** Registered users: id (the app's uuid) to key, type, app_version, os_version. */
    public synchronized Map<String, Map<String, String>> users() {
        Map<String, Map<String, String>> copy = new LinkedHashMap<>();
        users.forEach((id, u) -> copy.put(id, new LinkedHashMap<>(u)));
        return copy;
    }

    /** The settings JSON last posted to reg_android_token.php for this user, or null. */
    public synchronized Map<String, Object> tokenSettings(String userId) {
        Map<String, Object> settings = tokens.get(userId);
        return settings == null ? null : new LinkedHashMap<>(settings);
    }

    /** Sum of the points added for this uuid. */
    public synchronized int pointTotal(String uuid) {
        return pointLedger.stream().filter(e -> e.get("uuid").equals(uuid)).mapToInt(e -> Integer.parseInt(e.get("point"))).sum();
    }

    /** Entries added by add_point_history.php for this uuid: uuid, type, user_name, k_id, point, date. */
    public synchronized List<Map<String, String>> pointHistory(String uuid) {
        List<Map<String, String>> out = new ArrayList<>();
        pointLedger.stream().filter(e -> e.get("uuid").equals(uuid)).forEach(e -> out.add(new LinkedHashMap<>(e)));
        return out;
    }

    /** Accepted send_msg.php "CT" records, each with its "record_id" (the detail answered). */
    public synchronized List<Map<String, Object>> messages() {
        return new ArrayList<>(messages);
    }

    /** Accepted send_contribution.php "CT" records, each with its "record_id" (the recordId answered). */
    public synchronized List<Map<String, Object>> contributions() {
        return new ArrayList<>(contributions);
    }

    /** Accepted send_prize_entry.php "CT" records, each with its "record_id" (the detail answered). */
    public synchronized List<Map<String, Object>> prizeEntries() {
        return new ArrayList<>(prizeEntries);
    }

    /** Uploaded files by "msg/", "contribution/" or "prize/" + the file's base name (e.g. "msg/3.jpg"). */
    public synchronized Map<String, byte[]> uploads() {
        return new LinkedHashMap<>(uploads);
    }

    /** Daily step totals stored for a point user name: yyyyMMdd to steps. */
    public synchronized Map<String, Long> dailySteps(String userName) {
        return new TreeMap<>(steps.getOrDefault(userName, Map.of()));
    }

    /** Detail step log stored for a point user name: epoch milliseconds (as sent) to steps. */
    public synchronized Map<String, Long> detailSteps(String userName) {
        return new TreeMap<>(stepDetails.getOrDefault(userName, Map.of()));
    }

    /** Requests received since the last reset, as "METHOD /api/path?query". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    // ---- Endpoints -------------------------------------------------------------------------

    private Object versionInfo() {
        Map<String, Object> out = new LinkedHashMap<>(map(app.get("version_info")));
        out.put("required_version", requiredVersion);
        return out;
    }

    private Object regUser(Req r) {
        String id = r.p("id");
        if (id.isEmpty()) {
            return Map.of("result", -1);
        }
        String key = addUser(id);
        Map<String, String> user = users.get(id);
        user.put("type", r.p("type"));
        user.put("app_version", r.p("app_version"));
        user.put("os_version", r.p("os_version"));
        return Map.of("result", 0, "key", key);
    }

    private Object updUser(Req r) {
        if (!userOk(r.p("id"), r.p("key"))) {
            return Map.of("result", -1);
        }
        users.get(r.p("id")).put("app_version", r.p("app_version"));
        users.get(r.p("id")).put("os_version", r.p("os_version"));
        return Map.of("result", 0);
    }

    private Object regToken(Req r) {
        if (!userOk(r.p("user_id"), r.p("user_key"))) {
            return Map.of("result", -1);
        }
        tokens.put(r.p("user_id"), map(Json.parse(r.p("data"))));
        return Map.of("result", 0);
    }

    private Object topWeather(Req r) {
        Map<String, Object> w = map(weather.get(r.p("citycode")));
        if (w == null) {
            return Map.of();
        }
        Map<String, Object> out = new LinkedHashMap<>(w);
        LocalDateTime now = LocalDateTime.now();
        int slot = (now.getHour() / 3 + 1) * 3;
        for (int k = 1; k <= 5; k++) {
            out.put("time" + k, String.valueOf((slot + 3 * (k - 1)) % 24));
        }
        out.put("updatedate", LocalDate.now() + " 05:00:00");
        return out;
    }

    private Object infoList() {
        List<Object> out = new ArrayList<>();
        for (Object o : sortedDesc(list(info.get("info_msg")), "date")) {
            out.add(pick(map(o), "message", "info_id", "link_url", "thumb_file"));
        }
        return out;
    }

    /** Counts info messages posted after date ("yyyy-MM-dd HH:mm:ss"); all of them without a date. */
    private Object infoCount(Req r) {
        String date = r.p("date");
        long count = list(info.get("info_msg")).stream().filter(o -> str(map(o).get("date")).compareTo(date) > 0).count();
        return Map.of("count", count);
    }

    private Object addPoint(Req r) {
        String uuid = r.p("uuid");
        Map<String, Object> type = map(map(points.get("types")).get(r.p("type")));
        if (uuid.isEmpty() || type == null) {
            return Map.of("result", "-1");
        }
        int point = num(type.get("point"));
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("uuid", uuid);
        entry.put("type", r.p("type"));
        entry.put("user_name", r.p("user_name"));
        entry.put("k_id", r.p("k_id"));
        entry.put("point", String.valueOf(point));
        entry.put("date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        pointLedger.add(entry);
        if (!r.p("user_name").isEmpty()) {
            pointUsers.add(r.p("user_name"));
        }
        return Map.of("result", "1", "point", point, "message", type.get("name") + "で" + point + "ポイント獲得しました！");
    }

    private Object topNews(Req r) {
        List<Object> prefs = list(map(news.get("areas")).get(r.p("area")));
        List<Object> items = new ArrayList<>();
        for (Object o : list(news.get("local"))) {
            if (prefs != null && prefs.contains(map(o).get("pref"))) {
                items.add(o);
            }
        }
        return newsItems(items);
    }

    private Object newsItems(List<Object> items) {
        List<Object> out = new ArrayList<>();
        for (Object o : sortedDesc(items, "datetime")) {
            out.add(pick(map(o), "title", "datetime", "link_url", "img_url"));
        }
        return out;
    }

    /** The layout with each survey's question array sent as a JSON string, as the real server does. */
    private Object layout(String kind, String layoutId) {
        Map<String, Object> layout = map(map(layouts.get(kind)).get(layoutId));
        if (layout == null) {
            return Map.of();
        }
        List<Object> survey = new ArrayList<>();
        for (Object s : list(layout.get("survey"))) {
            survey.add(questionAsString(map(s)));
        }
        return Map.of("parts", layout.get("parts"), "survey", survey);
    }

    private Object programList() {
        List<Object> out = new ArrayList<>();
        for (Object o : list(programs.get("programs"))) {
            if (!Boolean.FALSE.equals(map(o).get("open"))) {
                out.add(pick(map(o), "name", "sys_program_id", "movie_layout_id"));
            }
        }
        return out;
    }

    private Object programNote(Req r) {
        Map<String, Object> program = find(list(programs.get("programs")), "sys_program_id", r.p("program_id"));
        return program == null ? Map.of() : pick(program, "note", "size_note");
    }

    /** Stores a send_msg / send_contribution "CT" record; the answer names the record under idKey. */
    private Map<String, Object> send(Req r, List<Map<String, Object>> store, String idKey, String... required) {
        Map<String, Object> ct = r.ct();
        Map<String, Object> error = check(ct, required);
        if (error != null) {
            return error;
        }
        return Map.of("responseCode", "0", idKey, store(store, ct));
    }

    private Object sendPrize(Req r) {
        Map<String, Object> ct = r.ct();
        Map<String, Object> error = check(ct, "k_id");
        if (error != null) {
            return error;
        }
        Map<String, Object> prize = find(list(prizes.get("prizes")), "id", str(ct.get("k_id")));
        if (prize == null) {
            return Map.of("responseCode", "3", "detail", "k_id");
        }
        for (String field : PRIZE_FIELDS) {
            if (num(prize.get("use_" + field)) != 1 || num(prize.get("require_" + field)) != 1) {
                continue;
            }
            if (field.equals("pic") || field.equals("movie")) {
                if (!"1".equals(str(ct.get("use_pic")))) {
                    return Map.of("responseCode", "2", "detail", field);
                }
                continue;
            }
            for (String key : field.equals("address") ? new String[] {"zip", "prefcode", "townname"} : new String[] {field}) {
                if (str(ct.get(key)).isEmpty()) {
                    return Map.of("responseCode", "2", "detail", key);
                }
            }
        }
        return Map.of("responseCode", "0", "detail", store(prizeEntries, ct));
    }

    /** responseCode "1": no CT part or user id/key do not match; "2": a required field is missing (detail names it). */
    private Map<String, Object> check(Map<String, Object> ct, String... required) {
        if (ct == null || !userOk(str(ct.get("rnb_id")), str(ct.get("rnb_key")))) {
            return Map.of("responseCode", "1", "detail", "rnb_id");
        }
        for (String key : required) {
            if (str(ct.get(key)).isEmpty()) {
                return Map.of("responseCode", "2", "detail", key);
            }
        }
        return null;
    }

    private String store(List<Map<String, Object>> store, Map<String, Object> record) {
        String id = String.valueOf(++lastRecordId);
        record.put("record_id", id);
        store.add(Collections.unmodifiableMap(record));
        return id;
    }

    /** Stores the one uploaded file under kind/<base name>; its name without extension is the record id. */
    private Object upload(Req r, String kind, List<Map<String, Object>> records) {
        Part file = r.parts.values().stream().filter(p -> p.filename() != null).findFirst().orElse(null);
        if (file == null) {
            return List.of(Map.of("responseCode", "1"));
        }
        String name = file.filename().substring(Math.max(file.filename().lastIndexOf('/'), file.filename().lastIndexOf('\\')) + 1);
        String id = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        if (find(new ArrayList<>(records), "record_id", id) == null) {
            return List.of(Map.of("responseCode", "2"));
        }
        uploads.put(kind + "/" + name, file.data());
        return List.of(Map.of("responseCode", "0"));
    }

    /** The prize with its surveyN objects (and their question arrays) as JSON strings for mylib/survey. */
    private Object prize(Req r) {
        Map<String, Object> prize = find(list(prizes.get("prizes")), "id", r.p("id"));
        if (prize == null) {
            return Map.of();
        }
        Map<String, Object> out = new LinkedHashMap<>(prize);
        out.replaceAll((k, v) -> k.matches("survey\\d+") && v instanceof Map ? Json.write(questionAsString(map(v))) : v);
        return out;
    }

    private Object prizeCheck(Req r) {
        Map<String, Object> prize = find(list(prizes.get("prizes")), "id", r.p("id"));
        boolean sent = prizeEntries.stream().anyMatch(e -> str(e.get("k_id")).equals(r.p("id")) && str(e.get("rnb_id")).equals(r.p("uuid")));
        return Map.of("has_sent", sent ? "1" : "0", "status", prize == null ? "0" : "1",
                "hook_url", prize == null ? "" : str(prize.get("hook_url")));
    }

    private Object addSteps(Req r) {
        String name = storeSteps(r, steps);
        if (name == null) {
            return Map.of("result", "-2");
        }
        // Asks for the detail log (from yesterday on) until the user has sent one.
        return stepDetails.containsKey(name) ? Map.of("result", "1", "isNeedDetail", "0")
                : Map.of("result", "1", "isNeedDetail", "1", "detailLogDays", 1);
    }

    private Object detailSteps(Req r) {
        return Map.of("result", storeSteps(r, stepDetails) == null ? "-2" : "1");
    }

    /** Stores the request's daily_steps for its point user and returns the name, or null for an unknown user. */
    private String storeSteps(Req r, Map<String, Map<String, Long>> into) {
        Map<String, Object> body = r.json();
        String name = str(body.get("user_name"));
        if (!pointUsers.contains(name)) {
            return null;
        }
        Map<String, Long> stored = into.computeIfAbsent(name, k -> new TreeMap<>());
        map(body.get("daily_steps")).forEach((key, n) -> stored.put(key, ((Number) n).longValue()));
        return name;
    }

    // ---- HTTP ------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring("/api/".length());
            Req r = new Req(ex);
            Object out;
            synchronized (this) {
                requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
                Function<Req, Object> route = routes.get(path);
                out = route != null ? route.apply(r) : images.contains(path) ? png(path) : null;
            }
            if (out == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = out instanceof byte[] ? (byte[]) out
                    : (out instanceof String ? (String) out : Json.write(out)).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "image/png"
                    : out instanceof String ? "text/plain; charset=UTF-8" : "application/json; charset=UTF-8");
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(400, -1);
        } finally {
            ex.close();
        }
    }

    private record Part(String name, String filename, byte[] data) {
    }

    /** A request: query and form parameters, multipart parts, or a JSON body. */
    private static final class Req {
        final Map<String, String> params = new HashMap<>();
        final Map<String, Part> parts = new LinkedHashMap<>();
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            body = ex.getRequestBody().readAllBytes();
            form(ex.getRequestURI().getRawQuery());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) {
                multipart(type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            } else if (type.startsWith("application/x-www-form-urlencoded")) {
                form(new String(body, StandardCharsets.UTF_8));
            }
        }

        String p(String name) {
            return params.getOrDefault(name, "");
        }

        Map<String, Object> json() {
            return map(Json.parse(new String(body, StandardCharsets.UTF_8)));
        }

        /** The JSON object sent as the multipart file "CT", or null. */
        Map<String, Object> ct() {
            Part ct = parts.get("CT");
            return ct == null ? null : map(Json.parse(new String(ct.data(), StandardCharsets.UTF_8)));
        }

        private void form(String raw) {
            if (raw == null || raw.isEmpty()) {
                return;
            }
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        private void multipart(String boundary) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int from = start + delimiter.length + 2;
                int next = indexOf(body, delimiter, from);
                if (next < 0) {
                    break;
                }
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
                String headers = new String(body, from, headerEnd - from, StandardCharsets.UTF_8);
                String name = attribute(headers, "name");
                byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
                parts.put(name, new Part(name, attribute(headers, "filename"), data));
                start = next;
            }
        }

        private static String attribute(String headers, String key) {
            int at = headers.indexOf("; " + key + "=\"");
            return at < 0 ? null : headers.substring(at + key.length() + 4, headers.indexOf('"', at + key.length() + 4));
        }

        private static int indexOf(byte[] data, byte[] what, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
                for (int j = 0; j < what.length; j++) {
                    if (data[i + j] != what[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }

    // ---- Helpers ---------------------------------------------------------------------------

    private Map<String, Object> data(String file) {
        try {
            return map(Json.parse(Files.readString(dataDir.resolve(file), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException("API stand-in data file missing: " + dataDir.resolve(file), e);
        }
    }

    private void image(String dir, String name) {
        if (!name.isEmpty()) {
            images.add(dir + name);
        }
    }

    private boolean userOk(String id, String key) {
        Map<String, String> user = users.get(id);
        return user != null && user.get("key").equals(key);
    }

    private static Map<String, Object> event(Map<String, Object> event) {
        return pick(event, "id", "link_url", "disp_interval", "btn_text");
    }

    private static Map<String, Object> questionAsString(Map<String, Object> survey) {
        Map<String, Object> out = new LinkedHashMap<>(survey);
        if (out.get("question") instanceof List) {
            out.put("question", Json.write(out.get("question")));
        }
        return out;
    }

    private static Map<String, Object> find(List<Object> items, String key, String value) {
        for (Object o : items) {
            if (str(map(o).get(key)).equals(value)) {
                return map(o);
            }
        }
        return null;
    }

    private static List<Object> sortedDesc(List<Object> items, String key) {
        List<Object> out = new ArrayList<>(items);
        out.sort(Comparator.comparing((Object o) -> str(map(o).get(key))).reversed());
        return out;
    }

    private static Map<String, Object> pick(Map<String, Object> from, String... keys) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : keys) {
            out.put(key, from.get(key));
        }
        return out;
    }

    /** A solid PNG whose colour follows the name: the stand-in for uploaded images. */
    private static byte[] png(String name) {
        int[] palette = {0x4f8fd6, 0xe0884a, 0x5daa68, 0xc8b04a, 0x9a6cc8, 0xd05f7a};
        int w = 160, h = 120, rgb = palette[Math.floorMod(name.hashCode(), palette.length)];
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < h; y++) {
                    z.write(0);
                    for (int x = 0; x < w; x++) {
                        z.write(rgb >> 16);
                        z.write(rgb >> 8);
                        z.write(rgb);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typed = (type + new String(data, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(typed);
        out.write(int4(data.length));
        out.write(typed);
        out.write(int4((int) crc.getValue()));
    }

    private static byte[] int4(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return (List<Object>) o;
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private static int num(Object o) {
        return o instanceof Number ? ((Number) o).intValue() : o == null ? 0 : Integer.parseInt(o.toString());
    }
}
