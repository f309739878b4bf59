/*
 * StubServer: a plain stand-in for the TelbeVio service, for local runs and tests. State in memory.
 *
 * It answers every endpoint of the app's data/api/MobileApi.kt (all under /api/mobile/), plus
 * GET /api/mobile/support/file/{id} (raw bytes of a support attachment), the app update file
 * (/download/...) and the invoice page (/pay/...). JSON keys are the DTO property names.
 * Errors are a status with {"detail": "..."}.
 *
 * Everything lives in memory and is gone on stop: accounts and bearer tokens, pairs with their
 * queued requests, notifications, exchange keys, billing, referral, support chat, futures cards and
 * modeling jobs. Queued work (pair create/close, settings updates, commands, transfers, modeling
 * jobs) moves one step forward on each later request of the same user, so a client that polls
 * sees it pass through its states and finish.
 *
 * Prices are not real. Each pair symbol has a price series computed from the symbol and the time
 * (sines plus a hash), and its trade markers come from the same hash per 20-minute bucket, so a
 * pair always shows the same history. A pair trades from 24 hours before it was added.
 *
 * Run:   java -cp gson-2.11.0.jar stubs/server/stub/StubServer.java PORT ADMIN_LOGIN ADMIN_PASSWORD
 * Tests: StubServer s = StubServer.start(0, "admin", "secret"); s.port(); ...; s.stop();
 * It listens on 127.0.0.1 only.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    // ─── public API ──────────────────────────────────────────────────────────────────────────

    /** Starts a server on 127.0.0.1:port (0 = any free port) with one admin account. */
    public static StubServer start(int port, String adminLogin, String adminPassword) throws IOException {
        StubServer s = new StubServer(adminLogin, adminPassword);
        s.bind(port);
        return s;
    }

    /** The port the server listens on. */
    public int port() {
        return http.getAddress().getPort();
    }

    /** Stops the server and its worker threads. */
    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Crash reports received so far, each as the JSON body that was posted. */
    public synchronized List<String> crashReports() {
        return new ArrayList<>(crashes);
    }

    /** Push tokens that a user's devices registered. */
    public synchronized List<String> deviceTokens(String login) {
        User u = users.get(login.toLowerCase(Locale.ROOT));
        return u == null ? List.of() : new ArrayList<>(u.deviceTokens);
    }

    /** Publishes a new app build: latest_app/app_version/download_link then point to it. */
    public synchronized void publishApp(String version, byte[] file) {
        appVersion = version;
        appFile = file.clone();
    }

    /**
     * An incoming transfer: credited to the login its sender was assigned to before, else to the
     * person whose open claim names its amount (the claim is then settled); otherwise it waits for
     * the admin to assign it.
     */
    public synchronized void incomingDeposit(String txid, double amount, String fromMask) {
        Deposit d = new Deposit();
        d.txid = txid;
        d.amount = amount;
        d.source = "chain";
        d.fromMask = fromMask;
        deposits.put(txid, d);
        String login = senders.get(fromMask);
        for (Deposit c : deposits.values()) {
            if (c.source.equals("sent") && !c.credited && c.amount == round(amount, 2) && (login == null || login.equals(c.login))) {
                login = c.login;
                deposits.remove(c.txid);
                break;
            }
        }
        if (login != null) assign(d, users.get(login.toLowerCase(Locale.ROOT)));
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: StubServer PORT ADMIN_LOGIN ADMIN_PASSWORD");
            System.exit(2);
        }
        StubServer s = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("StubServer listening on http://127.0.0.1:" + s.port() + "/");
    }

    // ─── state ───────────────────────────────────────────────────────────────────────────────

    private static final long MIN = 60_000L, HOUR = 3_600_000L, DAY = 86_400_000L;
    private static final long BUCKET = 20 * MIN;
    private static final long TOKEN_TTL = 30 * DAY;
    private static final int FEE_RATE_PCT = 20;
    private static final double WALLET_USDT = 1000.0;
    private static final List<String> EXCHANGES = List.of("mexc", "bybit", "kucoin");
    private static final List<String> COINS = List.of("BTC", "ETH", "SOL", "XRP", "DOGE", "TON", "ADA",
            "AVAX", "LINK", "DOT", "LTC", "TRX", "BNB", "SUI", "PEPE", "SHIB", "NEAR", "APT", "ARB", "OP",
            "ATOM", "FIL", "ETC", "XLM", "KAS");
    private static final Map<String, Double> BASE = Map.ofEntries(Map.entry("BTC", 64000.0),
            Map.entry("ETH", 3200.0), Map.entry("SOL", 150.0), Map.entry("XRP", 0.55), Map.entry("DOGE", 0.15),
            Map.entry("TON", 6.2), Map.entry("ADA", 0.45), Map.entry("BNB", 580.0), Map.entry("LTC", 80.0),
            Map.entry("PEPE", 0.0000105), Map.entry("SHIB", 0.000021), Map.entry("TRX", 0.12),
            Map.entry("KCS", 9.5), Map.entry("MX", 3.1));
    private static final String[] MONTHS = {"Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль",
            "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"};
    private static final String[] MONTHS_IN = {"январе", "феврале", "марте", "апреле", "мае", "июне", "июле",
            "августе", "сентябре", "октябре", "ноябре", "декабре"};
    /** Default pair settings: key → default value, as the settings screen knows them. */
    private static final Map<String, JsonElement> DEFAULTS = new LinkedHashMap<>();

    static {
        Object[] d = {"trading_pair", "SOL/USDT", "tab_capital", 0.0, "check_interval", 1L, "fee_percentage", 0.05,
            "initial_buy_percentage", 0.75, "main_buy_step_percentage", 105L, "dip_percentage", 0.2,
            "main_dip_increase_per_buy", 0.1, "buy_trigger_gap_pct", 0.001, "profit_percentage", 0.3,
            "trailing_trigger_gap_pct", 0.001, "hybrid_mode_enabled", true, "time_interval_enabled", true,
            "time_interval_start_position", 8L, "time_interval_minutes", 60L, "interval_buy_step_percentage", 25L,
            "interval_dip_percentage", 2L, "interval_dip_increase_per_buy", 1.75, "emergency_buy_percentage", 100L,
            "timeout_extension_threshold", 5.0, "timeout_extension_minutes", 60L, "spike_guard_enabled", true,
            "spike_lookback_hours", 24.0, "spike_growth_percent", 12.0, "spike_drop_percent", 4.0,
            "post_sell_lock_enabled", true, "post_sell_detect_window_sec", 10L, "post_sell_drop_percent", 0.5,
            "post_sell_stag_minutes", 3L, "crash_lock_enabled", true, "crash_lock_window_sec", 5L,
            "crash_lock_rebound_percent", 0.1, "psc_feature_enabled", true, "psc_min_dist_to_sell_pct", 2.0,
            "psc_stagnation_hours", 24.0, "psc_max_buys", 7L};
        for (int i = 0; i < d.length; i += 2) DEFAULTS.put((String) d[i], json(d[i + 1]));
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();       // lower-case login → user
    private final Map<String, Token> tokens = new HashMap<>();
    private final List<String> crashes = new ArrayList<>();
    private final Map<String, Deposit> deposits = new LinkedHashMap<>();  // txid → deposit
    private final Map<String, String> senders = new HashMap<>();          // sender mask → login its transfers go to
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, Long> invoices = new LinkedHashMap<>();     // invoice id → created
    private int nextId = 1;
    private String appVersion = "124";
    private byte[] appFile = "TelbeVio stub build 124".getBytes(StandardCharsets.UTF_8);
    private HttpServer http;
    private ExecutorService pool;

    private StubServer(String adminLogin, String adminPassword) {
        User admin = new User(adminLogin, adminPassword, true);
        admin.freeUntil = now() + 3650 * DAY;
        users.put(adminLogin.toLowerCase(Locale.ROOT), admin);
    }

    private void bind(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    static final class User {
        final String login;
        String password;
        final boolean admin;
        long freeUntil = now() + 30 * DAY, statsReset, lastSeen;
        boolean suspended, pcBound = true, pushEnabled = true, digest = true, demoConnected, futuresLive, botRan;
        String suspendReason, device, mexcEmail = "", binanceKey = "", binanceSecret = "", referral = "none";
        String pwCode, hwCode;
        long pwUntil, hwUntil, referralAt, referralDecided;
        Integer quietFrom, quietTo;
        int tz, digestHour = 9, clock;
        Long demoCheckedAt;
        double balance;
        final Map<String, Keys> keys = new LinkedHashMap<>();
        final List<Session> sessions = new ArrayList<>();
        final List<TabReq> tabReqs = new ArrayList<>();
        final List<Command> commands = new ArrayList<>();
        final List<Transfer> transfers = new ArrayList<>();
        final List<Notif> notifs = new ArrayList<>();
        final List<Movement> movements = new ArrayList<>();
        final List<Msg> thread = new ArrayList<>();
        final Map<String, Job> jobs = new LinkedHashMap<>();
        final Map<String, FCard> fcards = new LinkedHashMap<>();
        final Set<String> deviceTokens = new LinkedHashSet<>();
        final Map<String, Map<String, Boolean>> prefPairs = new LinkedHashMap<>();

        User(String login, String password, boolean admin) {
            this.login = login;
            this.password = password;
            this.admin = admin;
        }
    }

    record Token(String login, long until) {}

    static final class Keys {
        String key, secret, passphrase;
        long saved, checked;
    }

    static final class Session {
        final String id;
        String pair, exchange, device = "server", lastStatus, lastDetail;
        final long created = now(), since = created - DAY;
        long reloadAt, tradesUpTo = since, configAt = created, lastFinished;
        boolean started = true, restartArmed;
        final List<long[]> off = new ArrayList<>();
        final LinkedHashMap<String, JsonElement> config = new LinkedHashMap<>(DEFAULTS);
        final Set<String> snapshots = new LinkedHashSet<>();

        Session(String id, String pair, String exchange) {
            this.id = id;
            this.pair = pair;
            this.exchange = exchange;
            config.put("trading_pair", new JsonPrimitive(pair));
            config.put("tab_capital", new JsonPrimitive(100.0));
        }

        String key() {
            return pairKey(pair, exchange);
        }
    }

    static final class TabReq {
        int id, born;
        String action, sessionId, pair, exchange, status = "pending", detail;
        boolean ok;
        final long created = now();
        Map<String, JsonElement> changes;
    }

    static final class Command {
        int id, born;
        String command, sessionId, status = "queued", error;
        Double amount;
        boolean done;
        Boolean ok;
    }

    static final class Transfer {
        int id, born;
        String sessionId, pair, source, target, status = "requested", detail;
        final long created = now();
    }

    static final class Notif {
        int id;
        String type, pair, title, body, side, coin;
        long ts;
        boolean read, psc;
        Double amountCoin, price, amountUsdt, profit;
        Integer seq;
    }

    static final class Msg {
        int id;
        boolean fromAdmin, edited, readByUser, readByAdmin;
        String text, author;
        List<String> files = new ArrayList<>();
        final long created = now();
    }

    record Upload(String id, String name, String mime, String owner, byte[] bytes) {}

    static final class Deposit {
        String txid, login, network = "TRC20", source, fromMask;
        double amount;
        long seen = now();
        boolean credited;
    }

    record Movement(long at, double amount, String kind, String reason, double after) {}

    static final class Job {
        String id, sessionId, status = "queued", error;
        int born;
        Map<String, Object> result;
    }

    static final class FCard {
        String id, symbol, mode, strategy, requestId, status = "active";
        int leverage;
        double capital;
        final long created = now();
    }

    /** One trade marker: time, price, marker code (ui MarkerType), improvement %, cycle seq, sizes. */
    record Mk(long t, double price, int code, double impr, int seq, double usdt, double coin, double profit) {
        boolean buy() { return code == 0 || code == 2 || code == 5 || code == 7; }
        boolean psc() { return code == 2 || code == 3 || code == 4 || code == 7 || code == 8; }
        boolean improved() { return code >= 5; }
        String key() { return t + ":" + code; }
    }

    record Req(String method, String path, Map<String, String> query, byte[] body, String auth, String contentType) {}

    record Raw(int status, String mime, byte[] bytes) {}

    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String detail) {
            super(detail);
            this.status = status;
        }
    }

    // ─── http plumbing ───────────────────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) {
        try {
            int status = 200;
            Object out;
            try {
                Req r = new Req(ex.getRequestMethod().toUpperCase(Locale.ROOT), ex.getRequestURI().getRawPath(),
                        parseQuery(ex.getRequestURI().getRawQuery()), ex.getRequestBody().readAllBytes(),
                        ex.getRequestHeaders().getFirst("Authorization"), ex.getRequestHeaders().getFirst("Content-Type"));
                synchronized (this) {
                    out = route(r);
                }
            } catch (ApiError e) {
                status = e.status;
                out = m("detail", e.getMessage());
            } catch (RuntimeException e) {
                status = 500;
                out = m("detail", "Ошибка сервера: " + e);
            }
            byte[] bytes;
            String mime = "application/json; charset=utf-8";
            if (out instanceof Raw raw) {
                status = raw.status();
                mime = raw.mime();
                bytes = raw.bytes();
            } else {
                bytes = gson.toJson(out).getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", mime);
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(bytes);
                }
            }
        } catch (IOException ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private Object route(Req r) {
        String p = r.path();
        if (p.startsWith("/download/") && r.method().equals("GET")) {
            return new Raw(200, "application/vnd.android.package-archive", appFile);
        }
        if (p.startsWith("/pay/") && r.method().equals("GET")) return payPage(p.substring(5));
        if (!p.startsWith("/api/mobile/")) throw err(404, "Нет такого адреса: " + p);
        String rel = p.substring("/api/mobile/".length());
        String key = r.method() + " " + rel;
        switch (key) {
            case "POST login": return login(r);
            case "POST register": return register(r);
            case "GET app_version", "GET latest_app": return appVersionDto();
            case "GET download_link": return m("url", appUrl(), "filename", appName(), "version", appVersion);
            case "POST crash_report": return crashReport(r);
            default: break;
        }
        User u = auth(r);
        tick(u);
        switch (key) {
            case "POST logout": return logout(r);
            case "GET me": return me(u);
            case "GET status": return status(u);
            case "GET sessions": return cards(u);
            case "GET charts": return chartList(u);
            case "GET admin/chart": return chart(user(admin(u), q(r, "login")), qNeed(r, "session_id"), qInt(r, "marker_budget", 32));
            case "POST pay_link": return payLink(u);
            case "GET pairs": return pairs(r);
            case "POST sessions": return createPair(u, r);
            case "POST command": return command(u, r);
            case "GET command_result": return commandResult(u, r);
            case "GET chart": return chart(u, qNeed(r, "session_id"), qInt(r, "marker_budget", 32));
            case "GET history": return history(u, r);
            case "GET history/markers": return historyMarkers(u, r);
            case "GET portfolio": return portfolio(u, qOr(r, "window", "7d"));
            case "GET admin/portfolio": return portfolio(user(admin(u), q(r, "login")), qOr(r, "window", "7d"));
            case "GET billing": return billing(u);
            case "GET exchanges": return exchanges(u);
            case "POST exchange_keys": return saveKeys(u, body(r));
            case "GET admin/billing": return adminBilling(admin(u));
            case "GET admin/billing/deposits": return adminDeposits(admin(u));
            case "POST transfer": return transfer(u, body(r));
            case "GET transfers": return transfers(u);
            case "GET report": return report(u, qInt(r, "year", 0), qInt(r, "month", 0));
            case "GET referral": return referral(u);
            case "POST referral/claim": return referralClaim(u);
            case "POST stats_reset": return statsReset(u);
            case "GET capital_info": return capitalInfo(u, session(u, qNeed(r, "session_id")));
            case "GET admin/overview": return adminOverview(admin(u));
            case "POST register_device_token": return deviceToken(u, body(r), true);
            case "POST unregister_device_token": return deviceToken(u, body(r), false);
            case "POST settings": return updateSettings(u, body(r));
            case "GET settings": return settings(u, session(u, qNeed(r, "session_id")));
            case "POST restart_after_cycle": return restartAfterCycle(u, body(r));
            case "GET profile": return profile(u);
            case "POST profile": return updateProfile(u, body(r));
            case "POST profile/mexc_email": return mexcEmail(u, need(body(r), "mexc_email"));
            case "GET tab_requests": return tabRequests(u);
            case "POST password/request": return codeRequest(u, true);
            case "POST password/confirm": return passwordConfirm(u, body(r));
            case "POST hwid/request": return codeRequest(u, false);
            case "POST hwid/confirm": return hwidConfirm(u, body(r));
            case "GET notify_prefs": return notifyPrefs(u);
            case "POST notify_prefs": return saveNotifyPrefs(u, body(r));
            case "GET notifications": return notifications(u, r);
            case "POST mark_read": return markRead(u, body(r));
            case "GET support/thread": return supportThread(u, q(r, "login"));
            case "POST support/send": return supportSend(u, body(r));
            case "POST support/upload": return supportUpload(u, r);
            case "GET support/unread": return supportUnread(u);
            case "GET support/users": return supportUsers(admin(u));
            case "POST admin/billing/assign": return adminAssign(admin(u), body(r));
            case "POST admin/billing/credit": return adminCredit(admin(u), body(r));
            case "POST admin/billing/days": return adminDays(admin(u), body(r));
            case "POST admin/billing/suspend": return adminSuspend(admin(u), body(r));
            case "POST admin/referrals/decide": return adminReferralDecide(admin(u), body(r));
            case "GET admin/referrals": return adminReferrals(admin(u));
            case "GET admin/sessions": return cards(user(admin(u), q(r, "login")));
            case "GET admin/settings": return adminSettings(admin(u), r);
            case "POST billing/claim": return billingClaim(u, body(r));
            case "GET billing/deals": return deals(u, qInt(r, "year", 0), qInt(r, "month", 0));
            case "GET billing/movements": return movements(u);
            case "POST billing/sent": return billingSent(u, body(r));
            case "POST futures/connection": return futuresConnection(u, body(r));
            case "POST futures/cards": return futuresCreate(u, body(r));
            case "GET futures/demo-connection": return demoStatus(u);
            case "POST futures/demo-connection/check": return demoCheck(u);
            case "POST futures/demo-connection": return demoSave(u, body(r));
            case "GET futures/overview": return futuresOverview(u);
            case "GET modeling/rules": return modelingRules(session(u, qNeed(r, "session_id")));
            case "POST modeling/run": return modelingRun(u, body(r));
            case "GET modeling/snapshot": return modelingSnapshot(u, session(u, qNeed(r, "session_id")), qInt(r, "marker_budget", 32));
            case "POST modeling/jobs": return modelingStart(u, body(r));
            default: break;
        }
        String[] seg = rel.split("/");
        String last = seg[seg.length - 1];
        if (r.method().equals("DELETE") && seg.length == 2 && seg[0].equals("sessions")) return closePair(u, last);
        if (seg.length == 3 && seg[0].equals("exchange_keys") && seg[2].equals("check") && r.method().equals("POST")) {
            return recheckKeys(u, seg[1]);
        }
        if (seg.length == 2 && seg[0].equals("exchange_keys") && r.method().equals("DELETE")) return deleteKeys(u, last);
        if (seg.length == 3 && seg[0].equals("support") && seg[1].equals("thread") && r.method().equals("DELETE")) {
            return supportClear(u, last);
        }
        if (seg.length == 3 && seg[0].equals("support") && seg[1].equals("file") && r.method().equals("GET")) {
            return supportFile(u, last);
        }
        if (seg.length == 2 && seg[0].equals("support") && r.method().equals("PATCH")) return supportEdit(u, intOf(last), body(r));
        if (seg.length == 2 && seg[0].equals("support") && r.method().equals("DELETE")) return supportDelete(u, intOf(last));
        if (seg.length >= 3 && seg[0].equals("futures") && seg[1].equals("cards")) {
            FCard c = fcard(u, seg[2]);
            if (seg.length == 3 && r.method().equals("GET")) return futuresDetail(u, c);
            if (seg.length == 4 && seg[3].equals("chart") && r.method().equals("GET")) return futuresChart(c, qInt(r, "interval", 15));
            if (seg.length == 4 && seg[3].equals("command") && r.method().equals("POST")) return futuresCommand(u, c, body(r));
        }
        if (seg.length == 3 && seg[0].equals("modeling") && seg[1].equals("jobs")) {
            Job j = u.jobs.get(last);
            if (j == null) throw err(404, "Расчёт не найден");
            if (r.method().equals("GET")) return jobDto(j);
            if (r.method().equals("DELETE")) {
                if (!j.status.equals("ready") && !j.status.equals("failed")) j.status = "cancelled";
                return jobDto(j);
            }
        }
        throw err(404, "Нет такого метода: " + r.method() + " " + rel);
    }

    private User auth(Req r) {
        String h = r.auth();
        if (h == null || !h.startsWith("Bearer ")) throw err(401, "Нужен вход: нет токена");
        Token t = tokens.get(h.substring(7).trim());
        if (t == null || t.until() < now()) throw err(401, "Сессия истекла — войдите снова");
        User u = users.get(t.login().toLowerCase(Locale.ROOT));
        if (u == null) throw err(401, "Сессия истекла — войдите снова");
        return u;
    }

    private static User admin(User u) {
        if (!u.admin) throw err(403, "Только для администратора");
        return u;
    }

    private User user(User admin, String login) {
        if (login == null || login.isBlank()) throw err(400, "Нет параметра login");
        User u = users.get(login.trim().toLowerCase(Locale.ROOT));
        if (u == null) throw err(404, "Нет пользователя " + login);
        return u;
    }

    private static Session session(User u, String id) {
        for (Session s : u.sessions) if (s.id.equals(id)) return s;
        throw err(404, "Пара не найдена");
    }

    /** Moves the user's queued work one step forward and records trades that happened since the last call. */
    private void tick(User u) {
        u.clock++;
        u.lastSeen = now();
        for (TabReq q : new ArrayList<>(u.tabReqs)) {
            if (q.born < u.clock && (q.status.equals("pending") || q.status.equals("processing"))) stepTab(u, q);
        }
        for (Command c : u.commands) if (c.born < u.clock && !c.done) stepCommand(u, c);
        for (Transfer t : u.transfers) {
            if (t.born < u.clock && !t.status.equals("done") && !t.status.equals("returned")) stepTransfer(u, t);
        }
        for (Job j : u.jobs.values()) {
            if (j.born < u.clock && (j.status.equals("queued") || j.status.equals("running"))) {
                j.status = j.status.equals("queued") ? "running" : (j.result != null ? "ready" : "failed");
            }
        }
        for (Session s : u.sessions) materialize(u, s);
    }

    // ─── accounts ────────────────────────────────────────────────────────────────────────────

    private Object login(Req r) {
        JsonObject b = body(r);
        String login = need(b, "login").trim();
        String password = need(b, "password");
        User u = users.get(login.toLowerCase(Locale.ROOT));
        if (u == null || !u.password.equals(password)) throw err(401, "Неверный логин или пароль");
        String device = s(b, "device_name");
        if (device != null) u.device = device;
        String token = hex(16);
        long until = now() + TOKEN_TTL;
        tokens.put(token, new Token(u.login, until));
        return m("token", token, "expires_at", iso(until), "subscription_expires_at", iso(u.freeUntil),
                "subscription_active", subActive(u));
    }

    private Object register(Req r) {
        JsonObject b = body(r);
        String login = orEmpty(s(b, "login")).trim();
        String password = orEmpty(s(b, "password"));
        if (!login.matches("[A-Za-z0-9_.@-]{3,32}")) {
            return m("success", false, "error", "Логин: от 3 до 32 символов — латиница, цифры, _ . @ -");
        }
        if (password.isBlank()) return m("success", false, "error", "Пароль не может быть пустым");
        if (users.containsKey(login.toLowerCase(Locale.ROOT))) throw err(409, "Логин «" + login + "» уже занят");
        String[][] venues = {{"bybit", "bybit_api_key", "bybit_api_secret", null},
            {"kucoin", "kucoin_api_key", "kucoin_api_secret", "kucoin_passphrase"},
            {"mexc", "mexc_api_key", "mexc_api_secret", null}};
        for (String[] v : venues) {
            String key = orEmpty(s(b, v[1])).trim(), secret = orEmpty(s(b, v[2])).trim();
            String pass = v[3] == null ? "" : orEmpty(s(b, v[3])).trim();
            if (key.isEmpty() && secret.isEmpty()) continue;
            String bad = keyProblem(v[0], key, secret, pass);
            if (bad != null) return m("success", false, "error", label(v[0]) + ": " + bad);
        }
        User u = new User(login, password, false);
        for (String[] v : venues) {
            String key = orEmpty(s(b, v[1])).trim(), secret = orEmpty(s(b, v[2])).trim();
            if (!key.isEmpty()) putKeys(u, v[0], key, secret, v[3] == null ? "" : orEmpty(s(b, v[3])).trim());
        }
        u.binanceKey = orEmpty(s(b, "api_key")).trim();
        u.binanceSecret = orEmpty(s(b, "api_secret")).trim();
        u.mexcEmail = orEmpty(s(b, "mexc_email")).trim();
        users.put(login.toLowerCase(Locale.ROOT), u);
        notify(u, "account", null, "Добро пожаловать", "Аккаунт создан. Бесплатный период до " + day(u.freeUntil) + ".");
        return m("success", true);
    }

    private Object logout(Req r) {
        tokens.remove(r.auth().substring(7).trim());
        return m("ok", true);
    }

    private Object me(User u) {
        Keys k = mainKeys(u);
        return m("login", u.login, "pc_bound", u.pcBound, "pc_online", u.pcBound,
                "subscription_expires_at", iso(u.freeUntil), "subscription_active", subActive(u),
                "bot_ready", !u.keys.isEmpty(), "keys_updated_at", k == null ? null : iso(k.saved),
                "keys_days_left", k == null ? null : keyDaysLeft(k), "keys_lifetime_days", 90, "is_admin", u.admin);
    }

    private static boolean subActive(User u) {
        return u.freeUntil > now() && !u.suspended;
    }

    private Object codeRequest(User u, boolean password) {
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        if (password) {
            u.pwCode = code;
            u.pwUntil = now() + 10 * MIN;
        } else {
            u.hwCode = code;
            u.hwUntil = now() + 10 * MIN;
        }
        String what = password ? "смены пароля" : "сброса устройства";
        notify(u, "security", null, "Код подтверждения", "Код для " + what + ": " + code + ". Действует 10 минут.");
        return m("success", true, "code", code);
    }

    private Object passwordConfirm(User u, JsonObject b) {
        String bad = checkCode(u.pwCode, u.pwUntil, need(b, "code"));
        if (bad != null) return m("success", false, "error", bad);
        String pw = need(b, "new_password");
        if (pw.isBlank()) return m("success", false, "error", "Новый пароль не может быть пустым");
        u.password = pw;
        u.pwCode = null;
        notify(u, "security", null, "Пароль изменён", "Пароль аккаунта изменён.");
        return m("success", true);
    }

    private Object hwidConfirm(User u, JsonObject b) {
        String bad = checkCode(u.hwCode, u.hwUntil, need(b, "code"));
        if (bad != null) return m("success", false, "error", bad);
        u.hwCode = null;
        u.pcBound = false;
        u.device = null;
        notify(u, "security", null, "Устройство сброшено", "Привязка компьютера снята. Запустите бота на новом устройстве.");
        return m("success", true);
    }

    private static String checkCode(String expected, long until, String code) {
        if (expected == null) return "Сначала запросите код";
        if (until < now()) return "Код устарел — запросите новый";
        return expected.equals(code.trim()) ? null : "Неверный код";
    }

    private Object deviceToken(User u, JsonObject b, boolean add) {
        String t = need(b, "fcm_token").trim();
        if (t.isEmpty()) throw err(400, "Пустой токен устройства");
        boolean changed = add ? u.deviceTokens.add(t) : u.deviceTokens.remove(t);
        return m("ok", true, "changed", changed);
    }

    private Object crashReport(Req r) {
        JsonObject b = body(r);
        for (String k : List.of("app_version", "device", "happened_at", "trace")) need(b, k);
        crashes.add(gson.toJson(b));
        return m("accepted", true, "detail", "Отчёт получен");
    }

    private Object appVersionDto() {
        return m("version", appVersion, "url", appUrl());
    }

    private String appName() {
        return "telbevio-" + appVersion + ".apk";
    }

    private String appUrl() {
        return base() + "/download/" + appName();
    }

    private String base() {
        return "http://127.0.0.1:" + port();
    }

    private Object payLink(User u) {
        String id = "inv" + (nextId++);
        invoices.put(id, now());
        return m("url", base() + "/pay/" + id, "amount", 15.0, "currency", "USD", "days", 30);
    }

    private Object payPage(String id) {
        if (!invoices.containsKey(id)) throw err(404, "Счёт не найден");
        String html = "<html><body><h3>Счёт " + id + "</h3><p>15 USD за 30 дней. Это заглушка: оплата здесь не проводится.</p></body></html>";
        return new Raw(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private Object profile(User u) {
        Keys k = u.keys.get("mexc");
        return m("login", u.login, "binance_api_key", u.binanceKey, "binance_api_secret", mask(u.binanceSecret),
                "mexc_api_key", k == null ? "" : k.key, "mexc_api_secret", k == null ? "" : mask(k.secret),
                "subscription_expires_at", iso(u.freeUntil), "subscription_active", subActive(u), "mexc_email", u.mexcEmail);
    }

    private Object updateProfile(User u, JsonObject b) {
        String key = orEmpty(s(b, "mexc_api_key")).trim(), secret = orEmpty(s(b, "mexc_api_secret")).trim();
        if (!key.isEmpty() || !secret.isEmpty()) {
            String bad = keyProblem("mexc", key, secret, "");
            if (bad != null) return m("success", false, "error", bad);
            putKeys(u, "mexc", key, secret, "");
        }
        if (s(b, "binance_api_key") != null) u.binanceKey = s(b, "binance_api_key").trim();
        if (s(b, "binance_api_secret") != null) u.binanceSecret = s(b, "binance_api_secret").trim();
        String email = s(b, "mexc_email");
        if (email != null && !email.isBlank()) {
            if (!email.contains("@")) return m("success", false, "error", "Некорректный e-mail");
            u.mexcEmail = email.trim();
        }
        return m("success", true);
    }

    private Object mexcEmail(User u, String email) {
        email = email.trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return m("accepted", false, "detail", "Некорректный e-mail");
        u.mexcEmail = email;
        return m("accepted", true, "detail", "E-mail MEXC сохранён: переводы с него зачисляются автоматически");
    }

    // ─── exchanges and keys ──────────────────────────────────────────────────────────────────

    private static String label(String ex) {
        return switch (ex) {
            case "bybit" -> "Bybit";
            case "kucoin" -> "KuCoin";
            default -> "MEXC";
        };
    }

    /** A key is accepted when key and secret are 8+ characters without spaces (KuCoin also needs a passphrase). */
    private static String keyProblem(String ex, String key, String secret, String pass) {
        // Only length and spaces are checked here, so any 8-character string without spaces
        // passes; a real exchange accepts a key only when it exists on an account and requests
        // signed with its secret verify.
        if (key.length() < 8 || key.contains(" ")) return "API Key не принят биржей";
        if (secret.length() < 8 || secret.contains(" ")) return "API Secret не принят биржей";
        if (ex.equals("kucoin") && pass.isBlank()) return "для KuCoin нужна passphrase";
        return null;
    }

    private static void putKeys(User u, String ex, String key, String secret, String pass) {
        Keys k = new Keys();
        k.key = key;
        k.secret = secret;
        k.passphrase = pass;
        k.saved = k.checked = now();
        u.keys.put(ex, k);
    }

    private static Keys mainKeys(User u) {
        Keys k = u.keys.get("bybit");
        return k != null ? k : u.keys.values().stream().findFirst().orElse(null);
    }

    private static int keyDaysLeft(Keys k) {
        return (int) Math.max(0, 90 - (now() - k.saved) / DAY);
    }

    private Map<String, Object> keyCheck(User u, String ex, Keys k) {
        double account = account(u, ex);
        // Every saved key reports trading allowed, withdrawal off, a uid computed from a hash of
        // the key text and zero main and funding balances; a real exchange returns the
        // permissions, uid and balances of the account the key belongs to.
        return m("ok", true, "can_trade", true, "can_withdraw", false, "uid", String.valueOf(10_000_000 + Math.abs(hash(k.key)) % 89_999_999),
                "trade_usdt", round(account, 2), "main_usdt", 0.0, "read_only", false,
                "deadline_days", ex.equals("bybit") ? keyDaysLeft(k) : null,
                "expired_at", ex.equals("bybit") ? iso(k.saved + 90 * DAY) : null, "fund_usdt", 0.0,
                "hint", ex.equals("bybit") ? "Ключ Bybit живёт 90 дней — обновите его заранее" : null);
    }

    private Object exchanges(User u) {
        List<Object> list = new ArrayList<>();
        for (String ex : EXCHANGES) {
            Keys k = u.keys.get(ex);
            long pairs = u.sessions.stream().filter(s -> s.exchange.equals(ex)).count();
            Map<String, Object> e = m("id", ex, "label", label(ex), "keys_set", k != null, "key_masked", k == null ? "" : mask(k.key),
                    "pairs", (int) pairs, "checked_at", k == null ? null : iso(k.checked), "check", k == null ? null : keyCheck(u, ex, k),
                    "locked", false);
            if (ex.equals("kucoin")) {
                double price = price("KCS/USDT", now());
                double amount = k == null ? 0 : round(12.0 / price, 4);
                // The discount shows as on for any saved KuCoin key, with holdings worth 12 USDT
                // at the model price; on KuCoin the KCS fee discount applies only when paying fees
                // with KCS is switched on and the account holds KCS.
                e.put("kcs", m("amount", amount, "usdt", round(amount * price, 2), "price", price,
                        "discount", k == null ? "unknown" : "on", "reserve_short", false, "reserve_usdt", 10.0, "min_usdt", 5.0,
                        "link", "https://www.kucoin.com", "updated_at", iso(now())));
            }
            list.add(e);
        }
        return m("available", EXCHANGES, "exchanges", list);
    }

    private Object saveKeys(User u, JsonObject b) {
        String ex = venue(need(b, "exchange"));
        String key = need(b, "api_key").trim(), secret = need(b, "api_secret").trim(), pass = orEmpty(s(b, "passphrase")).trim();
        String bad = keyProblem(ex, key, secret, pass);
        if (bad != null) {
            return m("success", false, "error", bad, "check", m("ok", false, "error", bad));
        }
        putKeys(u, ex, key, secret, pass);
        notify(u, "keys", null, "Ключ " + label(ex) + " сохранён", "Ключ проверен: торговля разрешена.");
        return m("success", true, "note", "Ключ " + label(ex) + " сохранён и проверен.", "check", keyCheck(u, ex, u.keys.get(ex)));
    }

    private Object recheckKeys(User u, String ex) {
        ex = venue(ex);
        Keys k = u.keys.get(ex);
        if (k == null) throw err(404, "Ключ " + label(ex) + " не сохранён");
        k.checked = now();
        return m("success", true, "note", "Ключ " + label(ex) + " работает.", "check", keyCheck(u, ex, k));
    }

    private Object deleteKeys(User u, String ex) {
        ex = venue(ex);
        if (u.keys.remove(ex) == null) throw err(404, "Ключ " + label(ex) + " не сохранён");
        return m("ok", true);
    }

    private static String venue(String ex) {
        String v = ex == null ? "mexc" : ex.trim().toLowerCase(Locale.ROOT);
        if (!EXCHANGES.contains(v)) throw err(400, "Неизвестная биржа: " + ex);
        return v;
    }

    private static List<String> pairList(String ex) {
        List<String> out = new ArrayList<>();
        for (String c : COINS) out.add(c + "/USDT");
        if (ex.equals("kucoin")) out.add("KCS/USDT");
        if (ex.equals("mexc")) out.add("MX/USDT");
        return out;
    }

    private Object pairs(Req r) {
        List<String> list = pairList(venue(q(r, "exchange")));
        return m("pairs", list, "count", list.size(), "age_seconds", (int) (now() / 1000 % 60));
    }

    static String pairKey(String pair, String exchange) {
        return exchange.equals("kucoin") || exchange.equals("bybit") ? pair + "@" + exchange.toUpperCase(Locale.ROOT) : pair;
    }

    /** USDT on the user's wallet at one exchange: a fixed deposit plus what the bot earned there. */
    private double account(User u, String ex) {
        double earned = 0;
        for (Session s : u.sessions) if (s.exchange.equals(ex)) earned += stats(u, s, s.since).earned;
        return WALLET_USDT + earned;
    }

    // ─── pairs, queued requests, commands, transfers ─────────────────────────────────────────

    private Object cards(User u) {
        List<Object> out = new ArrayList<>();
        for (Session s : u.sessions) out.add(card(u, s));
        return out;
    }

    static final class Stats {
        double earned, earned24, coins, invested, lastBuy, firstBuy, lastBuyUsdt;
        int buys, pscBuys, sells;
    }

    /** Trading results of one pair from its markers since `from`; any sell closes the open position. */
    private Stats stats(User u, Session s, long from) {
        Stats st = new Stats();
        long dayAgo = now() - DAY;
        for (Mk k : markers(s, from, now())) {
            if (k.buy()) {
                if (k.t() < s.reloadAt) continue;
                if (st.coins == 0) st.firstBuy = k.price();
                st.coins += k.coin();
                st.invested += k.usdt();
                st.lastBuy = k.price();
                st.lastBuyUsdt = k.usdt();
                if (k.psc()) st.pscBuys++; else st.buys++;
            } else {
                st.sells++;
                st.earned += k.profit();
                if (k.t() >= dayAgo) st.earned24 += k.profit();
                st.coins = st.invested = st.firstBuy = 0;
                st.buys = st.pscBuys = 0;
            }
        }
        return st;
    }

    private static double cfg(Session s, String key) {
        JsonElement e = s.config.get(key);
        return e == null || !e.isJsonPrimitive() ? 0 : e.getAsDouble();
    }

    private Map<String, Object> card(User u, Session s) {
        Stats st = stats(u, s, Math.max(s.since, u.statsReset));
        double last = price(s.pair, now());
        int dec = decimals(s.pair);
        double cap = cfg(s, "tab_capital");
        double posValue = st.coins * last, floating = posValue - st.invested;
        Double avg = st.coins > 0 ? st.invested / st.coins : null;
        Double next = st.coins > 0 ? round(st.lastBuy * (1 - (cfg(s, "dip_percentage")
                + cfg(s, "main_dip_increase_per_buy") * Math.max(0, st.buys - 1)) / 100), dec) : null;
        Double sell = avg != null ? round(avg * (1 + cfg(s, "profit_percentage") / 100), dec) : null;
        boolean online = s.device.equals("server") || u.pcBound;
        String status;
        if (!s.exchange.equals("mexc") && !u.keys.containsKey(s.exchange)) status = "Нет ключа " + label(s.exchange) + " — бот не торгует";
        else if (u.suspended) status = "Торговля приостановлена";
        else if (!online) status = "Нет связи с компьютером";
        else if (!s.started) status = "Остановлен";
        else status = st.coins > 0 ? "Торгует · в цикле покупок: " + (st.buys + st.pscBuys) : "Торгует · ждёт входа";
        List<Object> orders = new ArrayList<>();
        if (s.started && next != null) orders.add(m("side", "buy", "price", next, "usdt", round(st.lastBuyUsdt, 2)));
        if (s.started && sell != null) orders.add(m("side", "sell", "price", sell, "qty", round(st.coins, 6)));
        long worked = now() - s.since;
        return m("session_id", s.id, "device", s.device, "exchange", s.exchange, "pair", s.pair,
                "primary_tab", !u.sessions.isEmpty() && u.sessions.get(0) == s, "online", online, "started", s.started,
                "status", status, "balance_usdt", round(cap + st.earned, 2), "last_price", last,
                "pnl_usdt", round(st.earned + floating, 4), "trade_pnl_usdt", round(st.earned, 4),
                "drop_from_first_buy_pct", st.coins > 0 ? round((st.firstBuy - last) / st.firstBuy * 100, 3) : null,
                "open_orders_json", gson.toJson(orders), "updated_at", iso(now()), "seconds_since_heartbeat", (int) (now() / 1000 % 7),
                "cycle_buys", st.buys, "next_buy_price", next, "sell_price", sell, "psc_active", st.pscBuys > 0, "psc_buys", st.pscBuys,
                "position_value_usdt", round(posValue, 2), "worked_seconds", (double) (worked / 1000),
                "worked_hours", round(worked / (double) HOUR, 2), "worked_days", round(worked / (double) DAY, 3),
                "earned_usdt", round(st.earned, 4), "pair_day_pct", cap > 0 ? round(st.earned24 / cap * 100, 3) : 0.0,
                "avg_buy_price", avg == null ? null : round(avg, dec), "psc_running", st.pscBuys > 0,
                "restart_armed", s.restartArmed, "pair_key", s.key());
    }

    private TabReq tabReq(User u, String action, String sessionId, String pair) {
        TabReq q = new TabReq();
        q.id = nextId++;
        q.born = u.clock;
        q.action = action;
        q.sessionId = sessionId;
        q.pair = pair;
        u.tabReqs.add(q);
        return q;
    }

    private static boolean open(TabReq q) {
        return q.status.equals("pending") || q.status.equals("processing");
    }

    private static Session find(User u, String id) {
        for (Session s : u.sessions) if (s.id.equals(id)) return s;
        return null;
    }

    private Object createPair(User u, Req r) {
        JsonObject b = body(r);
        String pair = need(b, "pair").trim().toUpperCase(Locale.ROOT);
        String ex = venue(s(b, "exchange"));
        if (u.suspended) throw err(403, "Торговля приостановлена: " + orEmpty(u.suspendReason));
        if (!pairList(ex).contains(pair)) throw err(400, "Пары " + pair + " нет на " + label(ex));
        if (!ex.equals("mexc") && !u.keys.containsKey(ex)) {
            throw err(400, "Сначала добавьте ключ " + label(ex) + ": Профиль → Личные данные → API-ключи");
        }
        String key = pairKey(pair, ex);
        for (Session s : u.sessions) if (s.key().equals(key)) throw err(409, "Пара " + pair + " уже открыта на " + label(ex));
        for (TabReq q : u.tabReqs) {
            if (q.action.equals("create") && open(q) && pairKey(q.pair, q.exchange).equals(key)) {
                throw err(409, "Пара " + pair + " уже добавляется");
            }
        }
        TabReq q = tabReq(u, "create", "s" + (nextId++), pair);
        q.exchange = ex;
        return m("success", true, "request_id", q.id, "session_id", q.sessionId);
    }

    private Object closePair(User u, String id) {
        Session s = session(u, id);
        for (TabReq q : u.tabReqs) if (q.action.equals("close") && open(q) && q.sessionId.equals(id)) throw err(409, "Пара уже закрывается");
        TabReq q = tabReq(u, "close", s.id, s.pair);
        q.exchange = s.exchange;
        return m("success", true, "request_id", q.id, "session_id", s.id);
    }

    private Object tabRequests(User u) {
        List<Object> out = new ArrayList<>();
        for (int i = u.tabReqs.size() - 1; i >= 0 && out.size() < 50; i--) {
            TabReq q = u.tabReqs.get(i);
            out.add(m("id", q.id, "action", q.action, "pair", q.pair, "session_id", q.sessionId, "status", q.status,
                    "ok", q.ok, "detail", q.detail, "created_at", iso(q.created)));
        }
        return out;
    }

    private void stepTab(User u, TabReq q) {
        if (q.status.equals("pending")) {
            q.status = "processing";
            return;
        }
        Session s = find(u, q.sessionId);
        switch (q.action) {
            case "create" -> {
                String key = pairKey(q.pair, q.exchange);
                if (u.sessions.stream().anyMatch(x -> x.key().equals(key))) {
                    finish(q, false, "пара уже открыта");
                    return;
                }
                s = new Session(q.sessionId, q.pair, q.exchange);
                u.sessions.add(s);
                u.botRan = true;
                materialize(u, s);
                finish(q, true, "пара " + q.pair + " добавлена на " + label(q.exchange));
                notify(u, "pair", s.key(), "Пара добавлена", q.pair + " · " + label(q.exchange) + ": бот начал торговлю.");
            }
            case "close" -> {
                if (s == null) {
                    finish(q, false, "пара уже закрыта");
                    return;
                }
                Stats st = stats(u, s, s.since);
                double p = price(s.pair, now());
                u.sessions.remove(s);
                String coin = s.pair.substring(0, s.pair.indexOf('/'));
                finish(q, true, st.coins > 0 ? "продано " + fmt(round(st.coins, 6)) + " " + coin + " по " + fmt(p) : "монет в позиции не было");
                notify(u, "pair", s.key(), "Пара закрыта", s.pair + ": " + q.detail + ".");
            }
            default -> {
                if (s == null) {
                    finish(q, false, "пара закрыта");
                    return;
                }
                s.config.putAll(q.changes);
                JsonElement tp = q.changes.get("trading_pair");
                if (tp != null) s.pair = tp.getAsString();
                s.configAt = s.lastFinished = now();
                s.lastStatus = "done";
                s.lastDetail = "применено настроек: " + q.changes.size();
                finish(q, true, s.lastDetail);
            }
        }
    }

    private static void finish(TabReq q, boolean ok, String detail) {
        q.status = ok ? "done" : "failed";
        q.ok = ok;
        q.detail = detail;
    }

    private Object command(User u, Req r) {
        JsonObject b = body(r);
        String cmd = need(b, "command").trim().toUpperCase(Locale.ROOT);
        String sid = s(b, "session_id");
        Double amount = d(b, "amount");
        if (!List.of("START", "STOP", "RELOAD", "ADD_CAPITAL").contains(cmd)) throw err(400, "Неизвестная команда: " + cmd);
        if (sid != null) session(u, sid);
        if (cmd.equals("ADD_CAPITAL")) {
            if (sid == null) throw err(400, "Для ADD_CAPITAL нужна пара");
            if (amount == null || !(amount > 0)) throw err(400, "Сумма должна быть больше нуля");
        }
        if (cmd.equals("START") && u.suspended) throw err(403, "Торговля приостановлена: " + orEmpty(u.suspendReason));
        Command c = new Command();
        c.id = nextId++;
        c.born = u.clock;
        c.command = cmd;
        c.sessionId = sid;
        c.amount = amount;
        u.commands.add(c);
        return m("command_id", c.id);
    }

    private Object commandResult(User u, Req r) {
        int id = qInt(r, "command_id", -1);
        for (Command c : u.commands) {
            if (c.id == id) return m("status", c.status, "done", c.done, "ok", c.ok, "error", c.error);
        }
        throw err(404, "Команда не найдена");
    }

    private void stepCommand(User u, Command c) {
        if (c.status.equals("queued")) {
            c.status = "running";
            return;
        }
        c.done = true;
        c.status = "done";
        List<Session> targets = new ArrayList<>();
        if (c.sessionId == null) targets.addAll(u.sessions);
        else if (find(u, c.sessionId) != null) targets.add(find(u, c.sessionId));
        else {
            c.ok = false;
            c.error = "пара закрыта";
            return;
        }
        long t = now();
        for (Session s : targets) {
            switch (c.command) {
                case "START" -> {
                    if (!s.started) {
                        s.started = true;
                        for (long[] o : s.off) if (o[1] == Long.MAX_VALUE) o[1] = t;
                    }
                }
                case "STOP", "RELOAD" -> {
                    if (s.started) {
                        s.started = false;
                        s.off.add(new long[]{t, Long.MAX_VALUE});
                    }
                    if (c.command.equals("RELOAD")) s.reloadAt = t;
                }
                default -> {
                    double used = 0;
                    for (Session x : u.sessions) if (x.exchange.equals(s.exchange)) used += cfg(x, "tab_capital");
                    double free = account(u, s.exchange) - used;
                    if (c.amount > free) {
                        c.ok = false;
                        c.error = "Не хватает свободных USDT: доступно " + fmt(round(free, 2));
                        return;
                    }
                    s.config.put("tab_capital", new JsonPrimitive(round(cfg(s, "tab_capital") + c.amount, 2)));
                    s.configAt = t;
                }
            }
            String title = switch (c.command) {
                case "START" -> "Бот запущен";
                case "STOP" -> "Бот остановлен";
                case "RELOAD" -> "Перезагрузка выполнена";
                default -> "Капитал увеличен";
            };
            notify(u, "command", s.key(), title, s.pair + ": " + title.toLowerCase(Locale.ROOT)
                    + (c.amount != null ? " на " + fmt(c.amount) + " USDT" : "") + ".");
        }
        c.ok = true;
    }

    private Object transfer(User u, JsonObject b) {
        Session s = session(u, need(b, "session_id"));
        String to = need(b, "to").trim().toLowerCase(Locale.ROOT);
        if (!to.equals("pc") && !to.equals("server")) throw err(400, "Куда переносить: pc или server");
        if (s.device.equals(to)) throw err(409, "Пара уже работает " + (to.equals("pc") ? "на компьютере" : "на сервере"));
        for (Transfer t : u.transfers) {
            if (t.sessionId.equals(s.id) && !t.status.equals("done") && !t.status.equals("returned")) throw err(409, "Перенос уже идёт");
        }
        Transfer t = new Transfer();
        t.id = nextId++;
        t.born = u.clock;
        t.sessionId = s.id;
        t.pair = s.pair;
        t.source = s.device;
        t.target = to;
        u.transfers.add(t);
        return m("success", true, "transfer_id", t.id, "pair", s.pair);
    }

    private void stepTransfer(User u, Transfer t) {
        switch (t.status) {
            case "requested" -> t.status = "exporting";
            case "exporting" -> t.status = "importing";
            case "returning" -> t.status = "returned";
            default -> {
                Session s = find(u, t.sessionId);
                if (s == null) {
                    t.status = "returned";
                    t.detail = "пара закрыта";
                } else if (t.target.equals("pc") && !u.pcBound) {
                    t.status = "returning";
                    t.detail = "компьютер не привязан — пара осталась на сервере";
                } else {
                    s.device = t.target;
                    t.status = "done";
                    t.detail = t.target.equals("pc") ? "пара работает на компьютере" : "пара работает на сервере";
                    notify(u, "pair", s.key(), "Пара перенесена", s.pair + ": " + t.detail + ".");
                }
            }
        }
    }

    private Object transfers(User u) {
        List<Object> out = new ArrayList<>();
        for (int i = u.transfers.size() - 1; i >= 0; i--) {
            Transfer t = u.transfers.get(i);
            out.add(m("id", t.id, "pair", t.pair, "source", t.source, "target", t.target, "status", t.status,
                    "detail", t.detail, "created_at", iso(t.created)));
        }
        return out;
    }

    private Object restartAfterCycle(User u, JsonObject b) {
        String pair = need(b, "pair").trim();
        Boolean armed = bool(b, "armed");
        if (armed == null) throw err(400, "Нет поля armed");
        for (Session s : u.sessions) {
            if (s.key().equalsIgnoreCase(pair) || s.pair.equalsIgnoreCase(pair) || s.id.equals(pair)) {
                s.restartArmed = armed;
                return m("success", true, "pair", s.key(), "armed", armed);
            }
        }
        throw err(404, "Пара " + pair + " не найдена");
    }

    private Object statsReset(User u) {
        int removed = 0;
        for (Session s : u.sessions) removed += markers(s, Math.max(s.since, u.statsReset), now()).size();
        u.statsReset = now();
        return m("success", true, "chart_points_removed", removed);
    }

    // ─── settings and capital ────────────────────────────────────────────────────────────────

    private double usedByOthers(User u, Session s) {
        double used = 0;
        for (Session x : u.sessions) if (x != s && x.exchange.equals(s.exchange)) used += cfg(x, "tab_capital");
        return used;
    }

    private Object settings(User u, Session s) {
        int pending = 0;
        for (TabReq q : u.tabReqs) if (q.action.equals("settings") && open(q) && q.sessionId.equals(s.id)) pending++;
        double account = account(u, s.exchange), others = usedByOthers(u, s);
        List<Object> tabs = new ArrayList<>();
        for (Session x : u.sessions) {
            if (x != s && x.exchange.equals(s.exchange)) tabs.add(m("session_id", x.id, "pair", x.pair, "tab_capital", cfg(x, "tab_capital")));
        }
        boolean kucoin = s.exchange.equals("kucoin");
        return m("session_id", s.id, "pair", s.pair, "config", s.config, "updated_at", iso(s.configAt),
                "pending_requests", pending, "last_status", s.lastStatus, "last_detail", s.lastDetail,
                "last_finished_at", s.lastFinished > 0 ? iso(s.lastFinished) : null, "account_usdt", round(account, 2),
                "capital_used_by_others", round(others, 2), "capital_limit", round(account - others, 2), "capital_other_tabs", tabs,
                "exchange", s.exchange, "min_first_buy_usdt", kucoin ? 1.0 : 5.0, "exchange_min_usdt", kucoin ? 0.1 : 1.0,
                "kcs_reserve_usdt", kucoin ? 10.0 : null, "kcs_usdt", kucoin ? 12.0 : null);
    }

    private Object updateSettings(User u, JsonObject b) {
        Session s = session(u, need(b, "session_id"));
        JsonElement c = b.get("config");
        if (c == null || !c.isJsonObject() || c.getAsJsonObject().size() == 0) throw err(400, "Нет настроек для сохранения");
        Map<String, JsonElement> changes = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : c.getAsJsonObject().entrySet()) {
            String key = e.getKey();
            JsonElement def = DEFAULTS.get(key);
            if (def == null) throw err(400, "Неизвестная настройка: " + key);
            if (!e.getValue().isJsonPrimitive()) throw err(400, "Неверное значение: " + key);
            JsonPrimitive v = e.getValue().getAsJsonPrimitive(), dp = def.getAsJsonPrimitive();
            if (dp.isBoolean()) {
                if (!v.isBoolean() && !(v.isString() && v.getAsString().matches("true|false"))) throw err(400, key + ": нужно true или false");
                changes.put(key, new JsonPrimitive(Boolean.parseBoolean(v.getAsString())));
            } else if (dp.isNumber()) {
                double x;
                try {
                    x = Double.parseDouble(v.getAsString());
                } catch (NumberFormatException ex) {
                    throw err(400, key + ": нужно число");
                }
                if (x < 0 || Double.isNaN(x) || Double.isInfinite(x)) throw err(400, key + ": не может быть отрицательным");
                boolean integer = dp.getAsString().indexOf('.') < 0;
                changes.put(key, integer ? new JsonPrimitive((long) x) : new JsonPrimitive(x));
            } else {
                String pair = v.getAsString().trim().toUpperCase(Locale.ROOT);
                if (!pairList(s.exchange).contains(pair)) throw err(400, "Пары " + pair + " нет на " + label(s.exchange));
                changes.put(key, new JsonPrimitive(pair));
            }
        }
        JsonElement cap = changes.get("tab_capital");
        if (cap != null) {
            double limit = account(u, s.exchange) - usedByOthers(u, s);
            if (cap.getAsDouble() > limit) throw err(400, "Капитал вкладки больше свободного баланса: доступно " + fmt(round(limit, 2)) + " USDT");
        }
        TabReq q = tabReq(u, "settings", s.id, s.pair);
        q.exchange = s.exchange;
        q.changes = changes;
        return m("success", true, "request_id", q.id, "keys", changes.size());
    }

    private Object adminSettings(User admin, Req r) {
        User u = user(admin, q(r, "login"));
        Session s = session(u, qNeed(r, "session_id"));
        return m("session_id", s.id, "pair", s.pair, "config", s.config);
    }

    private Object capitalInfo(User u, Session s) {
        Stats st = stats(u, s, Math.max(s.since, u.statsReset));
        double cap = cfg(s, "tab_capital"), last = price(s.pair, now());
        double first = Math.max(5.0, cap * cfg(s, "initial_buy_percentage") / 100);
        double step = Math.max(1.0, cfg(s, "main_buy_step_percentage") / 100);
        List<Double> upcoming = new ArrayList<>();
        for (int i = 0; i < 3; i++) upcoming.add(round(first * Math.pow(step, st.buys + i), 2));
        double free = cap - st.invested, account = account(u, s.exchange);
        double need = st.invested + upcoming.stream().mapToDouble(Double::doubleValue).sum();
        return m("exchange", s.exchange, "pair", s.pair, "started", s.started, "tab_capital", round(cap, 2),
                "invested_usdt", round(st.invested, 2), "position_value_usdt", round(st.coins * last, 2),
                "free_usdt", round(free, 2), "upcoming_buys", upcoming, "account_usdt", round(account, 2),
                "spare_usdt", round(account - cap - usedByOthers(u, s), 2), "recommended", Math.ceil(Math.max(cap, need) / 10) * 10,
                "short", free < upcoming.get(0));
    }

    // ─── notifications ───────────────────────────────────────────────────────────────────────

    private static final List<String> TUNABLE = List.of("buy", "sell", "psc_buy", "psc_sell", "psc_stop", "command", "pair");
    private static final List<String> ALWAYS = List.of("security", "billing", "support", "account", "keys");

    private Notif notify(User u, String type, String pair, String title, String body) {
        Notif n = new Notif();
        n.id = nextId++;
        n.type = type;
        n.pair = pair;
        n.title = title;
        n.body = body;
        n.ts = now();
        u.notifs.add(n);
        return n;
    }

    /** Adds a trade notification for every marker of the pair since the last call. */
    private void materialize(User u, Session s) {
        long to = now();
        if (to <= s.tradesUpTo) return;
        String coin = s.pair.substring(0, s.pair.indexOf('/'));
        for (Mk k : markers(s, s.tradesUpTo + 1, to)) {
            String type = k.buy() ? (k.psc() ? "psc_buy" : "buy") : k.code() == 4 ? "psc_stop" : k.psc() ? "psc_sell" : "sell";
            String what = k.buy() ? "Куплено " : "Продано ";
            Notif n = notify(u, type, s.key(), (k.psc() ? "PSC " : "") + (k.buy() ? "Покупка " : k.code() == 4 ? "Стоп " : "Продажа ") + s.pair,
                    what + fmt(k.coin()) + " " + coin + " по " + fmt(k.price()) + " (" + fmt(k.usdt()) + " USDT)"
                            + (k.buy() ? "" : ", прибыль " + fmt(k.profit()) + " USDT"));
            n.ts = k.t();
            n.side = k.buy() ? "buy" : "sell";
            n.coin = coin;
            n.amountCoin = k.coin();
            n.price = k.price();
            n.amountUsdt = k.usdt();
            n.profit = k.buy() ? null : k.profit();
            n.psc = k.psc();
            n.seq = k.buy() ? k.seq() : null;
        }
        s.tradesUpTo = to;
    }

    private Object notifications(User u, Req r) {
        int limit = Math.max(1, Math.min(500, qInt(r, "limit", 50)));
        int before = qInt(r, "before_id", Integer.MAX_VALUE);
        String type = q(r, "type"), pair = q(r, "pair");
        List<Object> out = new ArrayList<>();
        for (int i = u.notifs.size() - 1; i >= 0 && out.size() < limit; i--) {
            Notif n = u.notifs.get(i);
            if (n.id >= before || (type != null && !type.equals(n.type))) continue;
            if (pair != null && (n.pair == null || !n.pair.equalsIgnoreCase(pair))) continue;
            out.add(m("id", n.id, "event_type", n.type, "pair", n.pair, "title", n.title, "body", n.body,
                    "timestamp", iso(n.ts), "read", n.read, "side", n.side, "coin", n.coin, "amount_coin", n.amountCoin,
                    "price", n.price, "amount_usdt", n.amountUsdt, "profit_usdt", n.profit, "psc", n.psc, "partial", false, "seq", n.seq));
        }
        return out;
    }

    private Object markRead(User u, JsonObject b) {
        JsonElement ids = b.get("ids");
        if (ids == null || !ids.isJsonArray()) throw err(400, "Нет поля ids");
        Set<Integer> set = new java.util.HashSet<>();
        for (JsonElement e : ids.getAsJsonArray()) set.add(e.getAsInt());
        int n = 0;
        for (Notif x : u.notifs) {
            if (set.contains(x.id) && !x.read) {
                x.read = true;
                n++;
            }
        }
        return m("updated", n);
    }

    private Object notifyPrefs(User u) {
        Map<String, Boolean> defaults = new LinkedHashMap<>();
        for (String t : TUNABLE) defaults.put(t, true);
        return m("push_enabled", u.pushEnabled, "quiet_from", u.quietFrom, "quiet_to", u.quietTo, "tz_offset_min", u.tz,
                "digest_enabled", u.digest, "digest_hour", u.digestHour, "defaults", defaults, "tunable", TUNABLE,
                "always", ALWAYS, "pairs", u.prefPairs);
    }

    private Object saveNotifyPrefs(User u, JsonObject b) {
        Integer from = integer(b, "quiet_from"), to = integer(b, "quiet_to"), tz = integer(b, "tz_offset_min"), hour = integer(b, "digest_hour");
        for (Integer h : Arrays.asList(from, to, hour)) if (h != null && (h < 0 || h > 23)) throw err(400, "Час должен быть от 0 до 23");
        if (tz != null && (tz < -720 || tz > 840)) throw err(400, "Неверный часовой пояс");
        JsonElement events = b.get("events");
        Map<String, Boolean> ev = new LinkedHashMap<>();
        if (events != null && events.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : events.getAsJsonObject().entrySet()) {
                if (!TUNABLE.contains(e.getKey())) throw err(400, "Это уведомление нельзя отключить: " + e.getKey());
                ev.put(e.getKey(), e.getValue().getAsBoolean());
            }
        }
        if (bool(b, "push_enabled") != null) u.pushEnabled = bool(b, "push_enabled");
        if (bool(b, "digest_enabled") != null) u.digest = bool(b, "digest_enabled");
        if (from != null) u.quietFrom = from;
        if (to != null) u.quietTo = to;
        if (tz != null) u.tz = tz;
        if (hour != null) u.digestHour = hour;
        if (!ev.isEmpty()) u.prefPairs.computeIfAbsent(orEmpty(s(b, "pair")), k -> new LinkedHashMap<>()).putAll(ev);
        return notifyPrefs(u);
    }

    // ─── market model: prices, markers, charts ───────────────────────────────────────────────

    static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }

    static long hash(String s) {
        long h = 0xcbf29ce484222325L;
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            h ^= b;
            h *= 0x100000001b3L;
        }
        return mix(h);
    }

    static double unit(long h) {
        return (h >>> 11) * 0x1.0p-53;
    }

    static String coin(String pair) {
        int i = pair.indexOf('/');
        return i > 0 ? pair.substring(0, i) : pair.replace("USDT", "");
    }

    static double basePrice(String pair) {
        Double b = BASE.get(coin(pair));
        return b != null ? b : 0.5 + Math.floorMod(hash(coin(pair)), 20000) / 100.0;
    }

    static int decimals(String pair) {
        return (int) Math.max(2, Math.min(10, 6 - Math.floor(Math.log10(basePrice(pair)))));
    }

    /** Price of a pair at time t (ms), constant within a minute: slow and fast waves plus per-minute noise. */
    static double price(String pair, long t) {
        long minute = Math.floorDiv(t, MIN);
        long h = hash(coin(pair) + "/USDT");
        double x = minute, tau = 2 * Math.PI;
        double v = 1 + 0.03 * Math.sin(tau * x / 1913 + unit(h) * tau) + 0.012 * Math.sin(tau * x / 317 + unit(mix(h + 1)) * tau)
                + 0.004 * Math.sin(tau * x / 41 + unit(mix(h + 2)) * tau) + 0.0015 * (unit(mix(h ^ (minute * 0x9E3779B97F4A7C15L))) - 0.5);
        return round(basePrice(pair) * v, decimals(pair));
    }

    private static boolean isOff(Session s, long t) {
        for (long[] o : s.off) if (t >= o[0] && t < o[1]) return true;
        return false;
    }

    /** The pair's trade markers in [from, to]: at most one per 20-minute bucket, drawn from a hash of pair and bucket. */
    private static List<Mk> markers(Session s, long from, long to) {
        List<Mk> out = new ArrayList<>();
        from = Math.max(from, s.since);
        to = Math.min(to, now());
        if (to < from) return out;
        long ph = hash(s.pair);
        for (long b = Math.floorDiv(from, BUCKET); b <= Math.floorDiv(to, BUCKET); b++) {
            long h = mix(ph ^ (b * 0x9E3779B97F4A7C15L));
            if ((h & 0xFF) >= 90) continue;
            long t = b * BUCKET + ((h >>> 24) % 20) * MIN;
            if (t < from || t > to || isOff(s, t)) continue;
            int r = (int) ((h >>> 8) % 100);
            int code = r < 50 ? 0 : r < 85 ? 1 : r < 92 ? 2 : r < 97 ? 3 : 4;
            double impr = 0;
            if (code != 4 && (h >>> 16) % 6 == 0) {
                code += 5;
                impr = round(0.05 + ((h >>> 32) % 45) / 100.0, 2);
            }
            double p = price(s.pair, t);
            double usdt = round(5 + (h >>> 40) % 45 + ((h >>> 20) % 100) / 100.0, 2);
            boolean buy = code == 0 || code == 2 || code == 5 || code == 7;
            double profit = buy ? 0 : round(usdt * (code == 4 ? -0.01 : 0.002 + ((h >>> 48) % 80) / 10000.0), 4);
            out.add(new Mk(t, p, code, impr, buy ? 1 + (int) ((h >>> 36) % 6) : 0, usdt, round(usdt / p, 8), profit));
        }
        return out;
    }

    private static List<Double> row(Mk k, long t0) {
        List<Double> r = new ArrayList<>(List.of((double) (k.t() - t0), k.price(), (double) k.code()));
        if (k.impr() > 0 || k.seq() > 0) r.add(k.impr());
        if (k.seq() > 0) r.add((double) k.seq());
        return r;
    }

    /** Markers within the budget go out one by one; beyond it they are grouped on a time × price grid. */
    private static void pack(List<Mk> mks, long t0, long ws, long we, int cols, int rows, Double lo, Double hi,
                             List<List<Double>> m, List<Object> groups) {
        cols = Math.max(1, cols);
        rows = Math.max(1, rows);
        if (mks.size() <= cols) {
            for (Mk k : mks) m.add(row(k, t0));
            return;
        }
        double l = lo != null ? lo : mks.stream().mapToDouble(Mk::price).min().orElse(0);
        double h = hi != null ? hi : mks.stream().mapToDouble(Mk::price).max().orElse(1);
        if (h <= l) h = l + 1e-12;
        long span = Math.max(1, we - ws);
        TreeMap<Long, List<Mk>> cells = new TreeMap<>();
        for (Mk k : mks) {
            long c = Math.min(cols - 1, Math.max(0, (k.t() - ws) * cols / span));
            long rr = Math.min(rows - 1, Math.max(0, (long) ((k.price() - l) / (h - l) * rows)));
            cells.computeIfAbsent(c * rows + rr, x -> new ArrayList<>()).add(k);
        }
        for (List<Mk> cell : cells.values()) {
            if (cell.size() == 1) {
                m.add(row(cell.get(0), t0));
                continue;
            }
            int buys = 0, sells = 0, stops = 0, psc = 0, improved = 0;
            double low = Double.MAX_VALUE, high = -Double.MAX_VALUE;
            for (Mk k : cell) {
                if (k.code() == 4) stops++; else if (k.buy()) buys++; else sells++;
                if (k.psc()) psc++;
                if (k.improved()) improved++;
                low = Math.min(low, k.price());
                high = Math.max(high, k.price());
            }
            Mk a = cell.get(cell.size() / 2);
            groups.add(m("start", cell.get(0).t(), "end", cell.get(cell.size() - 1).t(), "low", low, "high", high,
                    "count", cell.size(), "buys", buys, "sells", sells, "stops", stops, "psc", psc, "improved", improved,
                    "anchor_time", a.t(), "anchor_price", a.price()));
        }
        m.sort((x, y) -> Double.compare(x.get(0), y.get(0)));
    }

    private static String historyId(User u, Session s) {
        return "h-" + s.id + "-" + Long.toString(Math.max(s.since, u.statsReset) / 1000, 36);
    }

    private Map<String, Object> levels(User u, Session s) {
        Map<String, Object> lv = new LinkedHashMap<>();
        if (!s.started) return lv;
        Map<String, Object> c = card(u, s);
        Double next = (Double) c.get("next_buy_price"), sell = (Double) c.get("sell_price");
        int dec = decimals(s.pair);
        if (next != null) {
            lv.put("buy_level", next);
            lv.put("main_buy_trigger_level", round(next * (1 + cfg(s, "buy_trigger_gap_pct") / 100), dec));
        }
        if (sell != null) {
            lv.put("sell_level", sell);
            lv.put("main_trigger_level", round(sell * (1 - cfg(s, "trailing_trigger_gap_pct") / 100), dec));
        }
        return lv;
    }

    /** Compact chart: t0 + deltas + prices, markers [dt from t0, price, code, improvement, seq], groups, levels. */
    private Map<String, Object> payload(User u, Session s, long start, long end, long step, int budget, int rows, Double lo, Double hi) {
        long t0 = Math.floorDiv(start + step - 1, step) * step;
        List<Long> dt = new ArrayList<>();
        List<Double> p = new ArrayList<>();
        for (long t = t0; t <= end; t += step) {
            if (!p.isEmpty()) dt.add(step);
            p.add(price(s.pair, t));
        }
        long from = Math.max(s.since, u.statsReset);
        List<Mk> mks = markers(s, Math.max(start, from), end);
        List<List<Double>> m = new ArrayList<>();
        List<Object> groups = new ArrayList<>();
        pack(mks, t0, start, end, budget, rows, lo, hi, m, groups);
        int buys = (int) mks.stream().filter(Mk::buy).count();
        return m("pair", s.pair, "t0", t0, "dt", dt, "p", p, "m", m, "lv", levels(u, s), "blk", m("a", 0.0, "left", 0.0),
                "ci", (int) (step / 1000), "last_price", price(s.pair, now()), "generated_at", now(), "history_id", historyId(u, s),
                "marker_groups", groups, "marker_revision", (long) markers(s, from, now()).size(),
                "marker_window_start", start, "marker_window_end", end, "marker_buy_total", buys, "marker_sell_total", mks.size() - buys);
    }

    private Map<String, Object> overview(User u, Session s, int budget) {
        long end = now();
        return payload(u, s, end - 2 * DAY, end, 5 * MIN, budget, 8, null, null);
    }

    private Object chart(User u, String sessionId, int budget) {
        Session s = session(u, sessionId);
        return m("session_id", s.id, "pair", s.pair, "chart", overview(u, s, budget), "updated_at", iso(now()), "age_seconds", 0);
    }

    private Object chartList(User u) {
        List<Object> out = new ArrayList<>();
        for (Session s : u.sessions) {
            out.add(m("session_id", s.id, "pair", s.pair, "points", (int) (2 * DAY / (5 * MIN)) + 1,
                    "markers", markers(s, Math.max(now() - 2 * DAY, u.statsReset), now()).size(), "updated_at", iso(now()), "age_seconds", 0));
        }
        return out;
    }

    private Object history(User u, Req r) {
        Session s = session(u, qNeed(r, "session_id"));
        long start = qLong(r, "start"), end = qLong(r, "end");
        if (end <= start) throw err(400, "Конец периода должен быть позже начала");
        if (end - start > 120 * DAY) throw err(400, "Слишком длинный период");
        long step = Math.max(MIN, Math.floorDiv(end - start + 4000 * MIN - 1, 4000 * MIN) * MIN);
        return payload(u, s, start, end, step, qInt(r, "marker_budget", 32), qInt(r, "marker_rows", 32),
                qDouble(r, "marker_low"), qDouble(r, "marker_high"));
    }

    private Object historyMarkers(User u, Req r) {
        Session s = session(u, qNeed(r, "session_id"));
        long start = qLong(r, "start"), end = qLong(r, "end");
        long afterTime = r.query().containsKey("after_time") ? qLong(r, "after_time") : 0;
        String afterKey = qOr(r, "after_key", "");
        boolean details = !"false".equals(q(r, "include_details"));
        List<Object> items = new ArrayList<>();
        boolean more = false;
        long nextTime = afterTime;
        String nextKey = afterKey;
        for (Mk k : markers(s, Math.max(start, u.statsReset), end)) {
            if (k.t() < afterTime || (k.t() == afterTime && k.key().compareTo(afterKey) <= 0)) continue;
            if (items.size() == 50) {
                more = true;
                break;
            }
            Map<String, Object> it = m("time", k.t(), "price", k.price(), "type", k.code(), "key", k.key());
            if (details) {
                if (k.impr() > 0) it.put("improvement_pct", k.impr());
                if (k.seq() > 0) it.put("cycle_seq", k.seq());
                it.put("amount_coin", k.coin());
                it.put("amount_usdt", k.usdt());
                if (!k.buy()) it.put("profit_usdt", k.profit());
            }
            items.add(it);
            nextTime = k.t();
            nextKey = k.key();
        }
        return m("items", items, "more", more, "next_time", nextTime, "next_key", nextKey);
    }

    private Object status(User u) {
        if (u.sessions.isEmpty()) return m("online", false, "status", "Нет открытых пар", "updated_at", iso(now()));
        Map<String, Object> c = card(u, u.sessions.get(0));
        double balance = 0, pnl = 0;
        for (Session s : u.sessions) {
            Map<String, Object> x = card(u, s);
            balance += (Double) x.get("balance_usdt");
            pnl += (Double) x.get("pnl_usdt");
        }
        return m("online", c.get("online"), "status", c.get("status"), "balance_usdt", round(balance, 2), "pair", c.get("pair"),
                "last_price", c.get("last_price"), "pnl_usdt", round(pnl, 4), "open_orders_json", c.get("open_orders_json"),
                "updated_at", iso(now()), "seconds_since_heartbeat", c.get("seconds_since_heartbeat"));
    }

    private Object portfolio(User u, String window) {
        long now = now();
        long span = switch (window) {
            case "1d", "24h" -> DAY;
            case "7d" -> 7 * DAY;
            case "30d" -> 30 * DAY;
            case "90d" -> 90 * DAY;
            case "all" -> Math.max(DAY, now - u.sessions.stream().mapToLong(s -> s.since).min().orElse(now));
            default -> throw err(400, "Неизвестное окно: " + window);
        };
        double cap = 0, realized = 0, floating = 0, pos = 0, invested = 0, day = 0, hold = 0, hours = 0;
        int online = 0;
        Set<String> venues = new LinkedHashSet<>(List.of("mexc"));
        List<long[]> sells = new ArrayList<>();
        List<double[]> profits = new ArrayList<>();
        for (Session s : u.sessions) {
            long from = Math.max(s.since, u.statsReset);
            Stats st = stats(u, s, from);
            double last = price(s.pair, now), c = cfg(s, "tab_capital");
            cap += c;
            realized += st.earned;
            day += st.earned24;
            pos += st.coins * last;
            invested += st.invested;
            floating += st.coins * last - st.invested;
            hold += c * (last / price(s.pair, from) - 1);
            hours = Math.max(hours, (now - from) / (double) HOUR);
            if (s.started && (s.device.equals("server") || u.pcBound)) online++;
            venues.add(s.exchange);
            for (Mk k : markers(s, from, now)) {
                if (!k.buy()) {
                    sells.add(new long[]{k.t()});
                    profits.add(new double[]{k.profit()});
                }
            }
        }
        double accounts = 0;
        for (String v : venues) accounts += account(u, v);
        List<Object> series = new ArrayList<>();
        int n = 60;
        for (int i = 0; i < n; i++) {
            long ts = now - span + span * i / (n - 1);
            double c = 0, pnl = 0;
            for (Session s : u.sessions) if (s.since <= ts) c += cfg(s, "tab_capital");
            for (int j = 0; j < sells.size(); j++) if (sells.get(j)[0] <= ts) pnl += profits.get(j)[0];
            series.add(m("time", ts, "value", round(c + pnl, 4)));
        }
        double bot = realized + floating;
        Map<String, Object> summary = m("total_balance_usdt", round(accounts + floating, 2), "free_usdt", round(accounts - invested, 2),
                "positions_value_usdt", round(pos, 2), "yield_day_pct", pct(day, cap), "yield_month_pct", pct(day * 30, cap),
                "yield_year_pct", pct(day * 365, cap), "yield_day_usdt", round(day, 4), "yield_month_usdt", round(day * 30, 4),
                "yield_year_usdt", round(day * 365, 2), "yield_reliable", hours >= 24, "yield_hours", round(hours, 2),
                "total_pnl_usdt", round(bot, 4), "pnl_today_usdt", round(day, 4), "total_capital_usdt", round(cap, 2),
                "pairs", u.sessions.size(), "bots_online", online, "realized_pnl_usdt", round(realized, 4),
                "floating_pnl_usdt", round(floating, 4), "bot_pnl_usdt", round(bot, 4), "hold_pnl_usdt", round(hold, 4),
                "bot_pct", pct(bot, cap), "hold_pct", pct(hold, cap), "advantage_usdt", round(bot - hold, 4),
                "yield_worked_hours", round(hours, 2), "yield_worked_days", round(hours / 24, 3), "yield_earned_usdt", round(realized, 4),
                "yield_avg_capital_usdt", round(cap, 2));
        return m("window", window, "summary", summary, "series", series);
    }

    private static double pct(double v, double base) {
        return base > 0 ? round(v / base * 100, 3) : 0.0;
    }

    // ─── billing, referral, monthly report ───────────────────────────────────────────────────

    private static YearMonth month(int year, int month) {
        if (year == 0 || month == 0) return YearMonth.now(ZoneOffset.UTC);
        if (month < 1 || month > 12 || year < 2000 || year > 2100) throw err(400, "Неверный месяц");
        return YearMonth.of(year, month);
    }

    private static long startOf(YearMonth ym) {
        return ym.atDay(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    private static String monthLabel(YearMonth ym) {
        return MONTHS[ym.getMonthValue() - 1] + " " + ym.getYear();
    }

    /** Sells of all current pairs within the month, newest first. */
    private List<Object[]> monthSells(User u, YearMonth ym) {
        List<Object[]> out = new ArrayList<>();
        for (Session s : u.sessions) {
            for (Mk k : markers(s, startOf(ym), startOf(ym.plusMonths(1)) - 1)) if (!k.buy()) out.add(new Object[]{s, k});
        }
        out.sort((a, b) -> Long.compare(((Mk) b[1]).t(), ((Mk) a[1]).t()));
        return out;
    }

    private double monthProfit(User u, YearMonth ym) {
        double p = 0;
        for (Object[] x : monthSells(u, ym)) p += ((Mk) x[1]).profit();
        return p;
    }

    /** The service's share of a month's profit: what it is, or in the free period what it would be. */
    private static double monthFee(double profit) {
        return profit <= 0 ? 0.0 : round(profit * FEE_RATE_PCT / 100, 2);
    }

    /** The share that is charged: none while the free period covers the month. */
    private double monthCharge(User u, YearMonth ym, double fee) {
        return u.freeUntil >= Math.min(now(), startOf(ym.plusMonths(1))) ? 0.0 : fee;
    }

    /** What the bot earned over the last 30 days: the profit of all current pairs' sells. */
    private double monthRate(User u) {
        double p = 0;
        for (Session s : u.sessions) for (Mk k : markers(s, now() - 30 * DAY, now())) if (!k.buy()) p += k.profit();
        return round(p, 4);
    }

    private Object billing(User u) {
        YearMonth ym = month(0, 0);
        double profit = monthProfit(u, ym), share = monthFee(profit), fee = monthCharge(u, ym, share);
        double cap = round(Math.max(30, fee * 3), 2), canTopup = round(Math.max(0, cap - u.balance), 2);
        Keys k = mainKeys(u);
        return m("balance", round(u.balance, 2), "free_until", iso(u.freeUntil), "is_free", u.freeUntil > now(),
                "suspended", u.suspended, "suspend_reason", u.suspendReason, "month_profit", round(profit, 4), "month_fee", share,
                "month_label", monthLabel(ym), "debt", round(Math.max(0, fee - u.balance), 2), "due_at", iso(startOf(ym.plusMonths(1))),
                "months_covered", fee > 0 ? round(u.balance / fee, 2) : null, "can_topup", canTopup, "prepay_cap", cap,
                "warning", fee > u.balance ? m("expected_fee", fee, "balance", round(u.balance, 2), "short_by", round(fee - u.balance, 2),
                        "can_topup", canTopup, "month_rate", monthRate(u)) : null,
                "pay_uid", "10203040", "pay_wallet", "TStubWallet000000000000000000000Mx", "pay_network", "TRC20", "pay_exchange", "mexc",
                "kucoin_pay_uid", "20304050", "kucoin_pay_wallet", "TStubWallet000000000000000000000Kc", "kucoin_pay_network", "TRC20",
                "bybit_pay_uid", "30405060", "payer_uid", k == null ? "" : keyCheck(u, "bybit", k).get("uid"),
                "fee_rate_pct", FEE_RATE_PCT, "day_boundary", "UTC", "mexc_email", u.mexcEmail, "need_mexc_email", u.mexcEmail.isBlank());
    }

    private void credit(User u, double amount, String kind, String reason) {
        u.balance = round(u.balance + amount, 2);
        u.movements.add(new Movement(now(), round(amount, 2), kind, reason, u.balance));
        notify(u, "billing", null, amount >= 0 ? "Зачислено на счёт" : "Списано со счёта",
                fmt(round(Math.abs(amount), 2)) + " USDT: " + reason + ". Баланс " + fmt(u.balance) + " USDT.");
    }

    private Object billingClaim(User u, JsonObject b) {
        String txid = need(b, "txid").trim();
        if (!txid.matches("[A-Za-z0-9]{8,128}")) throw err(400, "TxID: от 8 латинских букв и цифр");
        if (deposits.containsKey(txid)) throw err(409, "Эта транзакция уже заявлена");
        Double amount = d(b, "amount");
        Deposit d = new Deposit();
        d.txid = txid;
        d.login = u.login;
        d.amount = amount != null && amount > 0 ? round(amount, 2) : 10 + Math.floorMod(hash(txid), 191);
        d.source = "claim";
        d.credited = true;
        deposits.put(txid, d);
        credit(u, d.amount, "deposit", "перевод " + txid.substring(0, 8) + "…");
        return m("accepted", true, "detail", "Зачислено " + fmt(d.amount) + " USDT");
    }

    private Object billingSent(User u, JsonObject b) {
        Double amount = d(b, "amount");
        if (amount == null || !(amount > 0) || amount > 100_000) throw err(400, "Укажите сумму перевода");
        Deposit d = new Deposit();
        d.txid = "sent-" + (nextId++);
        d.login = u.login;
        d.amount = round(amount, 2);
        d.source = "sent";
        d.fromMask = u.mexcEmail.isBlank() ? null : mask(u.mexcEmail);
        deposits.put(d.txid, d);
        return m("accepted", true, "detail", "Заявка принята: зачислим " + fmt(d.amount) + " USDT после проверки поступления");
    }

    private Object movements(User u) {
        List<Object> out = new ArrayList<>();
        for (int i = u.movements.size() - 1; i >= 0; i--) {
            Movement x = u.movements.get(i);
            out.add(m("created_at", iso(x.at()), "amount_usdt", x.amount(), "kind", x.kind(), "reason", x.reason(), "balance_after", x.after()));
        }
        return out;
    }

    private Object deals(User u, int year, int month) {
        YearMonth ym = month(year, month);
        List<Object> deals = new ArrayList<>();
        double profit = 0;
        for (Object[] x : monthSells(u, ym)) {
            Session s = (Session) x[0];
            Mk k = (Mk) x[1];
            profit += k.profit();
            deals.add(m("closed_at", iso(k.t()), "pair", s.key(), "kind", k.psc() ? "psc" : "main", "net_usdt", k.profit(),
                    "amount", k.coin(), "price", k.price()));
        }
        return m("month_label", monthLabel(ym), "profit", round(profit, 4), "fee", monthFee(profit), "count", deals.size(), "deals", deals);
    }

    private Object report(User u, int year, int month) {
        YearMonth ym = month(year, month);
        long start = startOf(ym), end = startOf(ym.plusMonths(1));
        boolean current = ym.equals(YearMonth.now(ZoneOffset.UTC));
        double days = current ? (now() - start) / (double) DAY : ym.lengthOfMonth();
        if (start > now()) days = 0;
        double profit = 0, best = -Double.MAX_VALUE, hold = 0;
        int sells = 0, buys = 0;
        Map<String, double[]> byPair = new LinkedHashMap<>();
        Map<String, Object> bestDeal = null;
        for (Session s : u.sessions) {
            long from = Math.max(start, s.since), to = Math.min(end - 1, now());
            if (to > from) hold += cfg(s, "tab_capital") * (price(s.pair, to) / price(s.pair, from) - 1);
            for (Mk k : markers(s, start, end - 1)) {
                if (k.buy()) {
                    buys++;
                    continue;
                }
                sells++;
                profit += k.profit();
                double[] pp = byPair.computeIfAbsent(s.key(), x -> new double[2]);
                pp[0] += k.profit();
                pp[1]++;
                if (k.profit() > best) {
                    best = k.profit();
                    bestDeal = m("pair", s.key(), "net_usdt", k.profit(), "closed_at", iso(k.t()));
                }
            }
        }
        List<Object> pairs = new ArrayList<>();
        byPair.forEach((p, v) -> pairs.add(m("pair", p, "profit", round(v[0], 4), "sells", (int) v[1])));
        return m("year", ym.getYear(), "month", ym.getMonthValue(), "month_label", monthLabel(ym),
                "month_in", "в " + MONTHS_IN[ym.getMonthValue() - 1] + " " + ym.getYear(), "current", current,
                "profit_usdt", round(profit, 4), "sells", sells, "buys", buys, "avg_day_usdt", days > 0 ? round(profit / days, 4) : 0.0,
                "fee_usdt", monthFee(profit), "fee_rate_pct", FEE_RATE_PCT, "best", bestDeal, "pairs", pairs,
                "vs_hold", m("advantage_usdt", round(profit - hold, 4), "bot_usdt", round(profit, 4), "hold_usdt", round(hold, 4)),
                "days", round(days, 2));
    }

    private Object referral(User u) {
        return m("url", "https://www.bybit.com/invite?ref=TELBEVIO", "code", "TELBEVIO", "plain_days", 30, "referral_days", 182,
                "status", u.referral, "free_until", u.referral.equals("approved") ? iso(u.freeUntil) : null);
    }

    private Object referralClaim(User u) {
        switch (u.referral) {
            case "pending": return m("ok", false, "status", "pending", "detail", "Заявка уже на проверке");
            case "approved": return m("ok", false, "status", "approved", "detail", "Подарок уже получен");
            default:
                u.referral = "pending";
                u.referralAt = now();
                return m("ok", true, "status", "pending", "detail", "Заявка отправлена — проверим регистрацию по ссылке");
        }
    }

    // ─── admin ───────────────────────────────────────────────────────────────────────────────

    private List<User> clients() {
        List<User> out = new ArrayList<>();
        for (User u : users.values()) if (!u.admin) out.add(u);
        return out;
    }

    private Object adminOverview(User admin) {
        List<Object> list = new ArrayList<>();
        int running = 0, online = 0;
        double balance = 0, realized = 0, floating = 0;
        for (User u : clients()) {
            List<Object> pairs = new ArrayList<>();
            double ub = 0, ur = 0, uf = 0;
            int ur2 = 0;
            for (Session s : u.sessions) {
                Map<String, Object> c = card(u, s);
                double bal = (Double) c.get("balance_usdt"), pnl = (Double) c.get("pnl_usdt"), tr = (Double) c.get("trade_pnl_usdt");
                ub += bal;
                ur += tr;
                uf += pnl - tr;
                if (s.started) ur2++;
                pairs.add(m("pair", s.key(), "started", s.started, "online", c.get("online"), "status", c.get("status"),
                        "balance_usdt", bal, "pnl_usdt", pnl, "trade_pnl_usdt", tr));
            }
            List<String> warnings = new ArrayList<>();
            if (!u.keys.containsKey("bybit")) warnings.add("нет ключа Bybit");
            long daysLeft = Math.floorDiv(u.freeUntil - now(), DAY);
            if (daysLeft <= 7) warnings.add(daysLeft < 0 ? "подписка истекла" : "подписка истекает");
            if (u.suspended) warnings.add("торговля приостановлена");
            Keys k = mainKeys(u);
            list.add(m("login", u.login, "mexc_uid", u.keys.containsKey("mexc") ? keyCheck(u, "mexc", u.keys.get("mexc")).get("uid") : null,
                    "bot_ready", u.botRan, "bot_online", ur2 > 0, "pairs_total", u.sessions.size(), "pairs_running", ur2,
                    "balance_usdt", round(ub, 2), "realized_pnl_usdt", round(ur, 4), "floating_pnl_usdt", round(uf, 4),
                    "subscription_days_left", (int) daysLeft, "keys_days_left", k == null ? null : keyDaysLeft(k), "pairs", pairs,
                    "warnings", warnings));
            running += ur2;
            online += ur2 > 0 ? 1 : 0;
            balance += ub;
            realized += ur;
            floating += uf;
        }
        return m("users", list, "users_total", list.size(), "bots_online", online, "pairs_running", running,
                "balance_total_usdt", round(balance, 2), "realized_pnl_total_usdt", round(realized, 4), "floating_pnl_total_usdt", round(floating, 4));
    }

    private Object adminBilling(User admin) {
        YearMonth ym = month(0, 0);
        double received = 0, owed = 0, earned = 0;
        for (Deposit d : deposits.values()) if (d.credited) received += d.amount;
        List<Object> people = new ArrayList<>();
        for (User u : clients()) {
            double profit = monthProfit(u, ym), share = monthFee(profit), fee = monthCharge(u, ym, share);
            owed += Math.max(0, u.balance);
            earned += fee;
            Keys k = mainKeys(u);
            people.add(m("login", u.login, "balance", round(u.balance, 2), "debt", round(Math.max(0, fee - u.balance), 2),
                    "free_until", iso(u.freeUntil), "is_free", u.freeUntil > now(), "suspended", u.suspended,
                    "month_profit", round(profit, 4), "month_fee", share, "month_rate", monthRate(u), "months_covered", fee > 0 ? round(u.balance / fee, 2) : null,
                    "keys_updated_at", k == null ? null : iso(k.saved), "keys_days_left", k == null ? null : keyDaysLeft(k), "mexc_email", u.mexcEmail));
        }
        return m("received_total", round(received, 2), "owed_to_people", round(owed, 2), "earned_total", round(earned, 2), "people", people);
    }

    private Object adminDeposits(User admin) {
        List<Object> out = new ArrayList<>();
        List<Deposit> list = new ArrayList<>(deposits.values());
        Collections.reverse(list);
        for (Deposit d : list) {
            out.add(m("txid", d.txid, "login", d.login, "amount_usdt", d.amount, "network", d.network, "seen_at", iso(d.seen),
                    "credited", d.credited, "source", d.source, "from_mask", d.fromMask));
        }
        return out;
    }

    private Object adminAssign(User admin, JsonObject b) {
        Deposit d = deposits.get(need(b, "txid").trim());
        if (d == null) throw err(404, "Поступление не найдено");
        if (d.credited) throw err(409, "Поступление уже зачислено пользователю " + d.login);
        User u = user(admin, need(b, "login"));
        if (d.fromMask != null && !d.fromMask.isBlank()) senders.put(d.fromMask, u.login);
        assign(d, u);
        return m("ok", true, "detail", "Зачислено " + fmt(d.amount) + " USDT пользователю " + u.login);
    }

    private void assign(Deposit d, User u) {
        d.login = u.login;
        d.credited = true;
        credit(u, d.amount, "deposit", "пополнение " + d.txid);
    }

    private Object adminCredit(User admin, JsonObject b) {
        User u = user(admin, need(b, "login"));
        Double amount = d(b, "amount");
        if (amount == null || amount == 0) throw err(400, "Сумма не может быть нулевой");
        credit(u, amount, "adjust", orEmpty(s(b, "reason")).isBlank() ? "поправка администратора" : s(b, "reason"));
        return m("ok", true, "detail", "Баланс " + u.login + ": " + fmt(u.balance) + " USDT");
    }

    private Object adminDays(User admin, JsonObject b) {
        User u = user(admin, need(b, "login"));
        Integer days = integer(b, "days");
        if (days == null || days == 0) throw err(400, "Укажите число дней");
        u.freeUntil = (days > 0 ? Math.max(u.freeUntil, now()) : u.freeUntil) + days * DAY;
        notify(u, "billing", null, "Бесплатный период изменён", "Бесплатно до " + day(u.freeUntil) + ".");
        return m("ok", true, "detail", "Бесплатно до " + day(u.freeUntil));
    }

    private Object adminSuspend(User admin, JsonObject b) {
        User u = user(admin, need(b, "login"));
        Boolean suspend = bool(b, "suspend");
        if (suspend == null) throw err(400, "Нет поля suspend");
        u.suspended = suspend;
        String reason = orEmpty(s(b, "reason")).trim();
        u.suspendReason = !suspend || reason.isEmpty() ? null : reason.matches("(?s).*[.!?…]") ? reason : reason + ".";
        notify(u, "billing", null, suspend ? "Торговля приостановлена" : "Торговля возобновлена",
                suspend ? "Причина: " + orEmpty(u.suspendReason) : "Бот снова может торговать.");
        return m("ok", true, "detail", u.login + (suspend ? ": торговля приостановлена" : ": торговля возобновлена"));
    }

    private Object adminReferrals(User admin) {
        List<Object> out = new ArrayList<>();
        for (User u : clients()) {
            if (u.referral.equals("none")) continue;
            Keys k = u.keys.get("kucoin");
            out.add(m("login", u.login, "kucoin_uid", k == null ? null : keyCheck(u, "kucoin", k).get("uid"), "status", u.referral,
                    "created_at", iso(u.referralAt), "decided_at", u.referralDecided > 0 ? iso(u.referralDecided) : null));
        }
        return out;
    }

    private Object adminReferralDecide(User admin, JsonObject b) {
        User u = user(admin, need(b, "login"));
        Boolean approve = bool(b, "approve");
        if (approve == null) throw err(400, "Нет поля approve");
        if (!u.referral.equals("pending")) throw err(409, "Заявки на проверке нет (статус: " + u.referral + ")");
        u.referral = approve ? "approved" : "rejected";
        u.referralDecided = now();
        if (approve) u.freeUntil = Math.max(u.freeUntil, now() + 182 * DAY);
        notify(u, "billing", null, approve ? "Подарок по ссылке одобрен" : "Подарок по ссылке отклонён",
                approve ? "Бесплатно до " + day(u.freeUntil) + "." : "Регистрация по ссылке не подтвердилась.");
        return m("ok", true, "status", u.referral, "detail", u.login + ": " + (approve ? "одобрено" : "отклонено"));
    }

    // ─── futures ─────────────────────────────────────────────────────────────────────────────

    private static final List<Object[]> STRATEGIES = List.of(
            new Object[]{"BTCUSDT", "Канал 15м", 3, "Пробой канала 80 свечей по 15 минут, выход по обратному каналу", 0.41, 0.12, false},
            new Object[]{"ETHUSDT", "Канал 15м", 3, "Пробой канала 80 свечей по 15 минут, выход по обратному каналу", 0.35, 0.15, false},
            new Object[]{"SOLUSDT", "Пробой 1ч", 2, "Пробой часового диапазона с подтверждением объёмом", 0.52, 0.21, true});
    private static final long FBLOCK = 4 * HOUR;

    private FCard fcard(User u, String id) {
        FCard c = u.fcards.get(id);
        if (c == null) throw err(404, "Карточка не найдена");
        return c;
    }

    private static String fpair(String symbol) {
        return symbol.replace("USDT", "") + "/USDT";
    }

    private Object futuresOverview(User u) {
        List<Object> strategies = new ArrayList<>();
        for (Object[] s : STRATEGIES) {
            strategies.add(m("symbol", s[0], "name", s[1], "leverage", s[2], "description", s[3], "historical_return", s[4],
                    "historical_drawdown", s[5], "demo_only", s[6]));
        }
        List<Object> cards = new ArrayList<>();
        for (FCard c : u.fcards.values()) cards.add(fcardDto(c));
        return m("available", true, "description", "Фьючерсы Bybit: стратегии с плечом на Demo и на живом счёте",
                "worker_online", true, "live_ready", u.futuresLive, "connected", u.futuresLive, "strategies", strategies, "cards", cards);
    }

    private Object futuresCreate(User u, JsonObject b) {
        String requestId = need(b, "request_id");
        for (FCard c : u.fcards.values()) if (requestId.equals(c.requestId)) return fcardDto(c);
        String symbol = need(b, "symbol").trim().toUpperCase(Locale.ROOT), mode = need(b, "mode").trim(), name = need(b, "strategy_name");
        Object[] strategy = STRATEGIES.stream().filter(s -> s[0].equals(symbol) && s[1].equals(name)).findFirst()
                .orElseThrow(() -> err(400, "Нет стратегии «" + name + "» для " + symbol));
        if (!mode.equals("demo") && !mode.equals("live")) throw err(400, "Режим: demo или live");
        if (mode.equals("live") && !u.futuresLive) throw err(409, "Сначала подключите субаккаунт Bybit");
        if (mode.equals("live") && (Boolean) strategy[6]) throw err(400, "Эта стратегия только для Demo");
        double capital;
        try {
            capital = Double.parseDouble(need(b, "capital").trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            throw err(400, "Капитал — число в USDT");
        }
        if (!(capital >= 10)) throw err(400, "Капитал не меньше 10 USDT");
        FCard c = new FCard();
        c.id = "fc" + (nextId++);
        c.symbol = symbol;
        c.mode = mode;
        c.strategy = name;
        c.requestId = requestId;
        c.leverage = (Integer) strategy[2];
        c.capital = round(capital, 2);
        u.fcards.put(c.id, c);
        notify(u, "futures", symbol, "Фьючерсная карточка создана", symbol + " · " + name + " · " + (mode.equals("demo") ? "Demo" : "живой счёт"));
        return fcardDto(c);
    }

    /** Position of the card in the 4-hour block: open in two blocks of three, side by hash, entry at block start. */
    private Map<String, Object> position(FCard c, long block) {
        long h = mix(hash(c.id) ^ block);
        long opened = Math.max(block * FBLOCK, Math.floorDiv(c.created + MIN - 1, MIN) * MIN);
        if (h % 3 == 0 || opened >= (block + 1) * FBLOCK || opened > now()) return null;
        String pair = fpair(c.symbol);
        boolean longSide = (h >>> 8) % 2 == 0;
        double entry = price(pair, opened), sign = longSide ? 1 : -1;
        int dec = decimals(pair);
        double qty = round(c.capital * c.leverage / entry, 6), stop = round(entry * (1 - sign * 0.012), dec), target = round(entry * (1 + sign * 0.024), dec);
        double last = price(pair, Math.min(now(), (block + 1) * FBLOCK - 1));
        // The liquidation price is where the loss reaches 90% of the margin, e.g. a long at entry
        // 100 with 3x leverage gives 100 × (1 − 0.9 / 3) = 70; on Bybit it depends on the
        // maintenance margin rate of the position's risk tier.
        return m("id", c.id + "-" + block, "side", longSide ? "LONG" : "SHORT", "qty", qty, "entry", entry, "opened", opened,
                "margin", c.capital, "stop", stop, "target", target, "liquidation", round(entry * (1 - sign * 0.9 / c.leverage), dec),
                "distance_to_target", round(Math.abs(target - last) / last * 100, 3), "exit_kind", "take_profit", "exit_level", target,
                "take_profit", target, "stop_loss_estimate", round(qty * Math.abs(entry - stop), 4));
    }

    private double positionPnl(FCard c, Map<String, Object> p, long at) {
        double entry = (Double) p.get("entry"), qty = (Double) p.get("qty"), sign = p.get("side").equals("LONG") ? 1 : -1;
        double last = price(fpair(c.symbol), at);
        double stop = (Double) p.get("stop"), target = (Double) p.get("target");
        if (sign * (last - target) > 0) last = target;
        if (sign * (stop - last) > 0) last = stop;
        return qty * (last - entry) * sign;
    }

    /** Closed trades of past blocks since the card was created (at most 30). */
    private List<Object> fTrades(FCard c, double[] realized) {
        List<Object> out = new ArrayList<>();
        long current = Math.floorDiv(now(), FBLOCK);
        int id = 1;
        for (long b = Math.max(Math.floorDiv(c.created, FBLOCK), current - 30); b < current; b++) {
            Map<String, Object> p = position(c, b);
            if (p == null) continue;
            long closeAt = (b + 1) * FBLOCK - MIN;
            // The fee is a single 0.11% of the entry notional per trade, e.g. qty 0.1 at 60000
            // gives 6000 × 0.0011 = 6.6; on an exchange each fill, opening and closing, is charged
            // on its own value.
            double net = positionPnl(c, p, closeAt), fee = (Double) p.get("qty") * (Double) p.get("entry") * 0.0011;
            realized[0] += net - fee;
            realized[1] += fee;
            out.add(m("id", id++, "time", p.get("opened"), "kind", "open", "side", p.get("side"), "qty", fmt((Double) p.get("qty")),
                    "price", fmt((Double) p.get("entry")), "action", "Вход " + p.get("side")));
            out.add(m("id", id++, "time", closeAt, "kind", "close", "side", p.get("side"), "qty", fmt((Double) p.get("qty")),
                    "price", fmt(price(fpair(c.symbol), closeAt)), "net", fmt(round(net - fee, 4)), "fee", fmt(round(fee, 4)),
                    "reason", net >= 0 ? "цель или время" : "стоп или время", "action", "Выход"));
        }
        return out;
    }

    private Map<String, Object> fcardDto(FCard c) {
        double[] realized = new double[2];
        fTrades(c, realized);
        Map<String, Object> pos = c.status.equals("active") ? position(c, Math.floorDiv(now(), FBLOCK)) : null;
        double unreal = pos == null ? 0 : positionPnl(c, pos, now());
        double pnl = realized[0] + unreal;
        long quote = Math.floorDiv(now(), MIN) * MIN;
        // Funding stays 0.0 here, while positions in Bybit's USDT perpetual contracts such as
        // BTCUSDT pay or receive funding at set intervals.
        return m("id", c.id, "symbol", c.symbol, "mode", c.mode, "strategy_name", c.strategy, "leverage", c.leverage,
                "capital", c.capital, "status", c.status,
                "metrics", m("equity", round(c.capital + pnl, 2), "trading_equity", round(c.capital + pnl, 2), "reserve", 0.0,
                        "unrealized", round(unreal, 4), "pnl", round(pnl, 4), "drawdown", round(Math.max(0, -pnl) / c.capital, 4),
                        "fees", round(realized[1], 4), "funding", 0.0, "position_net_estimate", pos == null ? null : round(unreal, 4)),
                "position", pos, "quote_time", quote, "stale", false, "pending", false, "capital_verified", true,
                "explanation", explanation(c, pos), "chart_interval_minutes", 15);
    }

    private Map<String, Object> explanation(FCard c, Map<String, Object> pos) {
        String pair = fpair(c.symbol);
        List<Map<String, Object>> candles = candles(pair, 15, 80);
        double upper = 0, lower = Double.MAX_VALUE;
        for (Map<String, Object> k : candles) {
            upper = Math.max(upper, (Double) k.get("high"));
            lower = Math.min(lower, (Double) k.get("low"));
        }
        double last = price(pair, now()), first = (Double) candles.get(0).get("close");
        int trend = last > first ? 1 : last < first ? -1 : 0;
        long next = (Math.floorDiv(now(), 15 * MIN) + 1) * 15 * MIN;
        List<Object> dirs = new ArrayList<>();
        for (String side : List.of("LONG", "SHORT")) {
            boolean breakout = side.equals("LONG") ? last > upper * 0.999 : last < lower * 1.001;
            dirs.add(m("side", side, "enabled", c.status.equals("active"), "confirmed", breakout, "checks", List.of(
                    m("key", "breakout", "title", "Пробой канала", "passed", breakout, "detail", side.equals("LONG") ? "верх " + fmt(upper) : "низ " + fmt(lower)),
                    m("key", "trend", "title", "Тренд по старшему периоду", "passed", side.equals("LONG") ? trend >= 0 : trend <= 0, "detail", ""))));
        }
        String code = !c.status.equals("active") ? c.status : pos != null ? "in_position" : "waiting";
        return m("code", code, "title", code.equals("in_position") ? "В позиции" : code.equals("waiting") ? "Ждём пробоя" : "Карточка на паузе",
                "summary", pos != null ? "Позиция " + pos.get("side") + " от " + fmt((Double) pos.get("entry")) : "Цена внутри канала",
                "server_time", now(), "observed_at", Math.floorDiv(now(), MIN) * MIN, "candle_close", next, "next_check", next,
                "entry_due", pos == null ? next : null, "timeframe_minutes", 15, "context_minutes", 60, "timeframe_label", "15м",
                "levels", m("upper", upper, "lower", lower, "exit_high", round((upper + lower) / 2 + (upper - lower) / 4, decimals(pair)),
                        "exit_low", round((upper + lower) / 2 - (upper - lower) / 4, decimals(pair)), "trend", trend,
                        "stop_distance", round(last * 0.012, decimals(pair)), "window", 80, "exit_window", 40),
                "preferred_side", trend >= 0 ? "LONG" : "SHORT", "directions", dirs,
                "next_action", pos != null ? "Выход по цели или стопу" : "Проверка на закрытии свечи", "scope_note", "Расчёт по свечам 15 минут",
                "status_note", c.mode.equals("demo") ? "Demo-счёт Bybit" : "Живой счёт Bybit");
    }

    /** Periods of the futures chart's indicators: EMA fast and slow, RSI and ATR. */
    private static final int EMA_FAST = 20, EMA_SLOW = 50, RSI_PERIOD = 14, ATR_PERIOD = 14;

    /**
     * The last `count` closed candles of `interval` minutes: OHLC sampled from the price series, volume from a hash, and
     * indicators over these candles: EMA seeded with the first close, VWAP from the first candle, RSI and ATR smoothed as Wilder's.
     */
    private static List<Map<String, Object>> candles(String pair, int interval, int count) {
        List<Map<String, Object>> out = new ArrayList<>();
        long len = interval * MIN, end = Math.floorDiv(now(), len) * len;
        long sample = Math.max(1, interval / 30) * MIN;
        int dec = decimals(pair);
        double emaFast = 0, emaSlow = 0, gain = 0, loss = 0, atr = 0, pv = 0, vol = 0, prev = 0;
        for (long start = end - count * len; start < end; start += len) {
            double open = price(pair, start), close = price(pair, start + len - MIN), hi = Math.max(open, close), lo = Math.min(open, close);
            for (long t = start; t < start + len; t += sample) {
                double p = price(pair, t);
                hi = Math.max(hi, p);
                lo = Math.min(lo, p);
            }
            double volume = round(100 + Math.floorMod(mix(hash(pair) ^ start), 9000) / 10.0 * interval, 2);
            int i = out.size();
            double change = i == 0 ? 0 : close - prev, range = i == 0 ? hi - lo : Math.max(hi, prev) - Math.min(lo, prev);
            emaFast += (close - emaFast) * (i == 0 ? 1 : 2.0 / (EMA_FAST + 1));
            emaSlow += (close - emaSlow) * (i == 0 ? 1 : 2.0 / (EMA_SLOW + 1));
            gain += i == 0 ? 0 : (Math.max(change, 0) - gain) / Math.min(i, RSI_PERIOD);
            loss += i == 0 ? 0 : (Math.max(-change, 0) - loss) / Math.min(i, RSI_PERIOD);
            atr += (range - atr) / Math.min(i + 1, ATR_PERIOD);
            pv += (hi + lo + close) / 3 * volume;
            vol += volume;
            prev = close;
            out.add(m("time", start, "open", open, "high", hi, "low", lo, "close", close, "volume", volume,
                    "ema_fast", round(emaFast, dec), "ema_slow", round(emaSlow, dec), "vwap", round(pv / vol, dec),
                    "rsi", i < RSI_PERIOD ? null : round(gain + loss > 0 ? 100 * gain / (gain + loss) : 50, 2),
                    "atr", i + 1 < ATR_PERIOD ? null : round(atr, dec)));
        }
        return out;
    }

    private Object futuresDetail(User u, FCard c) {
        double[] realized = new double[2];
        List<Object> trades = fTrades(c, realized);
        String pair = fpair(c.symbol);
        List<Object> decisions = new ArrayList<>();
        long close = Math.floorDiv(now(), 15 * MIN) * 15 * MIN;
        for (int i = 0; i < 5; i++) {
            long t = close - i * 15 * MIN;
            decisions.add(m("id", 5 - i, "time", t, "kind", "check", "title", "Проверка условий",
                    "summary", "Закрытие " + fmt(price(pair, t - MIN)) + ": пробоя нет", "candle_close", t));
        }
        return m("card", fcardDto(c), "candles", candles(pair, 15, 96), "trades", trades,
                "indicator_note", "EMA " + EMA_FAST + "/" + EMA_SLOW + " и VWAP считаются по закрытым свечам", "demo_note", c.mode.equals("demo") ? "Сделки на Demo-счёте Bybit" : null,
                "timeframe_label", "15м", "decision_history", decisions);
    }

    private Object futuresChart(FCard c, int interval) {
        if (!List.of(1, 5, 15, 30, 60, 120, 240, 720, 1440).contains(interval)) throw err(400, "Неподдерживаемый интервал: " + interval);
        return m("interval_minutes", interval, "candles", candles(fpair(c.symbol), interval, 200), "as_of", now(), "stale", false, "note", "");
    }

    private Object futuresCommand(User u, FCard c, JsonObject b) {
        String action = need(b, "action").trim().toLowerCase(Locale.ROOT), requestId = need(b, "request_id");
        if (c.status.equals("closed")) throw err(409, "Карточка закрыта");
        switch (action) {
            case "pause" -> c.status = "paused";
            case "resume", "start" -> c.status = "active";
            case "close", "stop" -> {
                if (!Boolean.TRUE.equals(bool(b, "confirmed"))) throw err(409, "Нужно подтверждение закрытия");
                c.status = "closed";
            }
            default -> throw err(400, "Неизвестное действие: " + action);
        }
        notify(u, "futures", c.symbol, "Команда карточке", c.symbol + ": " + action);
        return m("accepted", true, "request_id", requestId);
    }

    private Object futuresConnection(User u, JsonObject b) {
        String bad = keyProblem("bybit", need(b, "api_key").trim(), need(b, "api_secret").trim(), "");
        if (bad != null) throw err(400, bad);
        if (!Boolean.TRUE.equals(bool(b, "dedicated_subaccount"))) throw err(400, "Нужен отдельный субаккаунт Bybit только для фьючерсов");
        u.futuresLive = true;
        return m("connected", true);
    }

    private Object demoStatus(User u) {
        return m("connected", u.demoConnected, "environment", "bybit_demo", "checked_at", u.demoCheckedAt,
                "trading_enabled", u.demoConnected, "note", u.demoConnected ? "Demo-ключи работают" : "Demo-ключи не сохранены");
    }

    private Object demoSave(User u, JsonObject b) {
        String bad = keyProblem("bybit", need(b, "api_key").trim(), need(b, "api_secret").trim(), "");
        if (bad != null) throw err(400, "Demo: " + bad);
        u.demoConnected = true;
        u.demoCheckedAt = now();
        return demoStatus(u);
    }

    private Object demoCheck(User u) {
        if (u.demoConnected) u.demoCheckedAt = now();
        return demoStatus(u);
    }

    // ─── modeling ────────────────────────────────────────────────────────────────────────────

    private Object modelingRules(Session s) {
        int dec = decimals(s.pair);
        double p = basePrice(s.pair);
        // Quantity step and price tick come from the size of the model base price and the decimals
        // the price is rounded to, e.g. a base above 1000 gives a step of 0.000001; exchanges
        // publish lot size, tick size and minimum order value per symbol.
        String qty = p > 1000 ? "0.000001" : p > 10 ? "0.0001" : p > 0.01 ? "0.01" : "1";
        Map<String, String> rules = new LinkedHashMap<>();
        rules.put("quantity_step", qty);
        rules.put("price_tick", new java.math.BigDecimal(1).movePointLeft(dec).toPlainString());
        rules.put("cost_step", "0.01");
        rules.put("min_quantity", qty);
        rules.put("market_min_cost", s.exchange.equals("kucoin") ? "0.1" : "1");
        rules.put("execution_min_cost", s.exchange.equals("kucoin") ? "1" : "5");
        return m("rules", rules, "source", "exchange", "note", "Правила " + label(s.exchange) + " для " + s.pair + " на момент запроса");
    }

    private Object modelingSnapshot(User u, Session s, int budget) {
        Map<String, Object> chart = overview(u, s, budget);
        String snap = "snap-" + s.id + "-" + Long.toString(now() / MIN, 36);
        s.snapshots.add(snap);
        if (s.snapshots.size() > 20) s.snapshots.remove(s.snapshots.iterator().next());
        @SuppressWarnings("unchecked") List<Double> p = (List<Double>) chart.get("p");
        long t0 = (Long) chart.get("t0"), end = t0 + (p.size() - 1) * 5 * MIN;
        String hash = sha(s.pair + ":" + t0 + ":" + end + ":" + p.hashCode());
        return m("session_id", s.id, "pair", s.pair, "exchange", s.exchange, "config", s.config, "updated_at", iso(s.configAt),
                "chart", chart, "snapshot_id", snap, "chart_updated_at", iso(now()),
                "history", m("start", t0, "end", end, "chart_hash", hash, "points", p.size(), "max_step_ms", 5 * MIN, "source", "archive",
                        "complete", true, "reason", "", "initial_capital", fmt(cfg(s, "tab_capital")), "run_id", chart.get("history_id"),
                        "can_model", true, "basis", "tab_capital"));
    }

    private Object modelingRun(User u, JsonObject b) {
        return simulate(u, b);
    }

    private Object modelingStart(User u, JsonObject b) {
        Job j = new Job();
        j.id = "job" + (nextId++);
        j.born = u.clock;
        j.sessionId = need(b, "session_id");
        try {
            j.result = simulate(u, b);
        } catch (ApiError e) {
            if (e.status == 404 || e.status == 401) throw e;
            j.error = e.getMessage();
        }
        u.jobs.put(j.id, j);
        return jobDto(j);
    }

    private static Object jobDto(Job j) {
        return m("job_id", j.id, "status", j.status, "result", j.status.equals("ready") ? j.result : null,
                "error", j.status.equals("failed") ? j.error : j.status.equals("cancelled") ? "Расчёт отменён" : null);
    }

    /** Ladder model over the price series: first buy, buys on dips with growing steps, sell all at the profit target. */
    private Map<String, Object> simulate(User u, JsonObject b) {
        Session s = session(u, need(b, "session_id"));
        String snapshot = need(b, "snapshot_id");
        if (!s.snapshots.contains(snapshot)) throw err(409, "Снимок устарел — обновите снимок графика");
        JsonElement cfgEl = b.get("config"), rulesEl = b.get("rules");
        if (cfgEl == null || !cfgEl.isJsonObject()) throw err(400, "Нет настроек расчёта");
        JsonObject cfg = cfgEl.getAsJsonObject();
        double capital;
        try {
            capital = Double.parseDouble(need(b, "capital"));
        } catch (NumberFormatException e) {
            throw err(400, "Капитал — число");
        }
        long start = lng(b, "start"), end = lng(b, "end");
        if (!(capital > 0)) throw err(400, "Укажите начальный капитал");
        if (end <= start) throw err(400, "Пустой период расчёта");
        if (end - start > 120 * DAY) throw err(400, "Слишком длинный период");
        Map<String, String> rules = new LinkedHashMap<>();
        if (rulesEl != null && rulesEl.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : rulesEl.getAsJsonObject().entrySet()) rules.put(e.getKey(), e.getValue().getAsString());
        }
        double ibp = cnum(cfg, "initial_buy_percentage"), step = cnum(cfg, "main_buy_step_percentage") / 100;
        double dip = cnum(cfg, "dip_percentage"), inc = cnum(cfg, "main_dip_increase_per_buy"), target = cnum(cfg, "profit_percentage");
        double fee = rnum(rules, "fee_percentage", cnum(cfg, "fee_percentage")) / 100;
        double qStep = rnum(rules, "quantity_step", 0), minCost = rnum(rules, "execution_min_cost", 0);
        long tick = Math.max(MIN, Math.floorDiv(end - start + 20000 * MIN - 1, 20000 * MIN) * MIN);
        double cash = capital, coins = 0, cost = 0, lastBuy = 0, lastCost = 0, realized = 0, fees = 0, peak = capital, dd = 0, closed = 0;
        int buys = 0, cycle = 1, ticks = 0;
        List<Object> events = new ArrayList<>();
        List<List<Double>> chart = new ArrayList<>();
        long chartStep = Math.max(tick, (end - start) / 500 / MIN * MIN);
        double p = 0;
        for (long t = start; t <= end; t += tick) {
            p = price(s.pair, t);
            ticks++;
            if ((t - start) % chartStep < tick) chart.add(List.of((double) t, p));
            String reason = null;
            double buyCost = 0;
            if (coins == 0) {
                buyCost = Math.max(minCost, capital * ibp / 100);
                reason = "first_buy";
            } else if (p <= lastBuy * (1 - (dip + inc * (buys - 1)) / 100)) {
                buyCost = lastCost * step;
                reason = "dip_buy";
            }
            if (reason != null && buyCost <= cash && buyCost > 0) {
                double qty = qStep > 0 ? Math.floor(buyCost / p / qStep) * qStep : buyCost / p;
                double c = qty * p, f = c * fee;
                if (qty > 0 && c + f <= cash) {
                    cash -= c + f;
                    coins += qty;
                    cost += c + f;
                    fees += f;
                    lastBuy = p;
                    lastCost = c;
                    buys++;
                    events.add(event(t, "buy", p, qty, c, f, cash, coins, reason, events.size(), "main:" + cycle, buys, null));
                }
            } else if (coins > 0 && p >= cost / coins * (1 + target / 100)) {
                double proceeds = coins * p, f = proceeds * fee, profit = proceeds - f - cost;
                cash += proceeds - f;
                fees += f;
                realized += profit;
                closed += profit;
                events.add(event(t, "sell", p, coins, proceeds, f, cash, 0, "take_profit", events.size(), "main:" + cycle, buys, profit));
                coins = cost = 0;
                buys = 0;
                cycle++;
            }
            double value = cash + coins * p;
            peak = Math.max(peak, value);
            dd = Math.max(dd, (peak - value) / peak * 100);
        }
        double remaining = coins * p, unrealized = remaining - cost, total = cash + remaining;
        Map<String, Object> conditions = m("rules", rules, "fee_percentage", fee * 100, "tick_ms", tick);
        return m("version", "stub-1", "strategy_hash", sha(cfg.toString()), "input_hash", sha(b.toString()), "source", "chart",
                "pair", s.pair, "venue", s.exchange, "start", start, "end", end, "capital", need(b, "capital"),
                "cash", dec(cash), "coins", dec(coins), "remaining_value", dec(remaining), "realized", dec(realized),
                "unrealized", dec(unrealized), "total", dec(total), "fees", dec(fees), "drawdown_pct", dec(dd), "strategy_cash", dec(cash),
                "events", events, "chart", chart, "ticks", ticks, "conditions", conditions, "warnings",
                ticks > 19000 ? List.of("Шаг цены увеличен до " + tick / MIN + " мин") : List.of(), "closed_cycle_profit", dec(closed),
                "sources", List.of(Map.of("kind", "chart", "id", snapshot)), "algorithm_hash", sha("ladder-v1"), "config", cfg,
                "last_price", dec(p), "source_kind", "chart", "chart_hash", s(b, "chart_hash"),
                "quality", m("points", ticks, "max_step_ms", tick), "snapshot_id", snapshot);
    }

    private static Map<String, Object> event(long t, String side, double price, double qty, double cost, double fee, double cash,
                                             double coins, String reason, int n, String cycle, int mainCount, Double profit) {
        return m("time", t, "side", side, "price", dec(price), "quantity", dec(qty), "cost", dec(cost), "fee", dec(fee),
                "fee_currency", "USDT", "fee_usdt", dec(fee), "cash", dec(cash), "coins", dec(coins), "reason", reason,
                "order_id", "m" + (n + 1), "cycle", cycle, "main_count", mainCount, "psc_count", 0, "decision", Map.of("rule", reason),
                "allocations", profit == null ? List.of() : List.of(Map.of("realized", dec(profit))));
    }

    private static double cnum(JsonObject cfg, String key) {
        JsonElement e = cfg.get(key);
        if (e == null || !e.isJsonPrimitive()) throw err(400, "В настройках нет: " + key);
        try {
            return e.getAsDouble();
        } catch (NumberFormatException ex) {
            throw err(400, "Неверное значение: " + key);
        }
    }

    private static double rnum(Map<String, String> rules, String key, double def) {
        try {
            String v = rules.get(key);
            return v == null || v.isBlank() ? def : Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw err(400, "Неверное правило: " + key);
        }
    }

    private static String dec(double v) {
        return new java.math.BigDecimal(v).setScale(8, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    // ─── support chat ────────────────────────────────────────────────────────────────────────

    private Map<String, Object> msgDto(Msg x, User viewer) {
        List<Object> files = new ArrayList<>();
        for (String id : x.files) {
            Upload f = uploads.get(id);
            if (f != null) files.add(m("id", f.id(), "name", f.name(), "mime", f.mime(), "size", (long) f.bytes().length));
        }
        return m("id", x.id, "from_admin", x.fromAdmin, "text", x.text, "files", files, "created_at", iso(x.created),
                "edited", x.edited, "mine", x.author.equalsIgnoreCase(viewer.login));
    }

    private User threadOwner(User u, String login) {
        if (login == null || login.isBlank()) return u;
        if (!u.admin && !login.equalsIgnoreCase(u.login)) throw err(403, "Чужой диалог недоступен");
        return user(u, login);
    }

    private Object supportThread(User u, String login) {
        User owner = threadOwner(u, login);
        List<Object> out = new ArrayList<>();
        for (Msg x : owner.thread) {
            if (u.admin && owner != u) x.readByAdmin = true;
            else x.readByUser = true;
            out.add(msgDto(x, u));
        }
        return out;
    }

    private Object supportSend(User u, JsonObject b) {
        String text = orEmpty(s(b, "text")).trim();
        List<String> files = new ArrayList<>();
        JsonElement ids = b.get("file_ids");
        if (ids != null && ids.isJsonArray()) for (JsonElement e : ids.getAsJsonArray()) files.add(e.getAsString());
        if (text.isEmpty() && files.isEmpty()) throw err(400, "Пустое сообщение");
        if (text.length() > 4000) throw err(400, "Сообщение длиннее 4000 символов");
        if (files.size() > 3) throw err(400, "Не больше трёх файлов на сообщение");
        for (String id : files) {
            Upload f = uploads.get(id);
            if (f == null || !f.owner().equalsIgnoreCase(u.login)) throw err(400, "Файл не найден: " + id);
        }
        String to = s(b, "to_login");
        User owner;
        if (u.admin) {
            if (to == null || to.isBlank()) throw err(400, "Кому: укажите to_login");
            owner = user(u, to);
        } else {
            owner = u;
        }
        Msg x = new Msg();
        x.id = nextId++;
        x.fromAdmin = u.admin && owner != u;
        x.text = text;
        x.files = files;
        x.author = u.login;
        x.readByAdmin = x.fromAdmin;
        x.readByUser = !x.fromAdmin;
        owner.thread.add(x);
        if (x.fromAdmin) notify(owner, "support", null, "Ответ поддержки", text.isEmpty() ? "Файл от поддержки" : text);
        return msgDto(x, u);
    }

    private Msg msg(User u, int id) {
        for (User owner : users.values()) {
            for (Msg x : owner.thread) {
                if (x.id == id) {
                    if (!u.admin && owner != u) throw err(404, "Сообщение не найдено");
                    return x;
                }
            }
        }
        throw err(404, "Сообщение не найдено");
    }

    private Object supportEdit(User u, int id, JsonObject b) {
        Msg x = msg(u, id);
        if (!x.author.equalsIgnoreCase(u.login)) throw err(403, "Можно править только свои сообщения");
        String text = need(b, "text").trim();
        if (text.isEmpty() && x.files.isEmpty()) throw err(400, "Пустое сообщение");
        x.text = text;
        x.edited = true;
        return msgDto(x, u);
    }

    private Object supportDelete(User u, int id) {
        Msg x = msg(u, id);
        if (!u.admin && !x.author.equalsIgnoreCase(u.login)) throw err(403, "Можно удалить только свои сообщения");
        for (User owner : users.values()) owner.thread.remove(x);
        return m("deleted", 1);
    }

    private Object supportClear(User u, String login) {
        User owner = threadOwner(u, login);
        int n = owner.thread.size();
        owner.thread.clear();
        return m("deleted", n);
    }

    private Object supportUnread(User u) {
        int unread = 0;
        if (u.admin) {
            for (User c : clients()) for (Msg x : c.thread) if (!x.readByAdmin) unread++;
        } else {
            for (Msg x : u.thread) if (!x.readByUser) unread++;
        }
        return m("is_admin", u.admin, "unread", unread);
    }

    private Object supportUsers(User admin) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (User c : clients()) {
            int unread = 0, running = 0;
            for (Msg x : c.thread) if (!x.readByAdmin) unread++;
            double balance = 0, pnl = 0;
            for (Session s : c.sessions) {
                Map<String, Object> card = card(c, s);
                balance += (Double) card.get("balance_usdt");
                pnl += (Double) card.get("pnl_usdt");
                if (s.started) running++;
            }
            Msg last = c.thread.isEmpty() ? null : c.thread.get(c.thread.size() - 1);
            out.add(m("login", c.login, "unread", unread, "last_at", last == null ? null : iso(last.created),
                    "last_text", last == null ? "" : (last.text.isEmpty() ? "📎 файл" : last.text), "bot_online", running > 0,
                    "pairs_total", c.sessions.size(), "pairs_running", running, "balance_usdt", round(balance, 2), "pnl_usdt", round(pnl, 4),
                    "last_seen_at", c.lastSeen > 0 ? iso(c.lastSeen) : null));
        }
        out.sort((a, b) -> orEmpty((String) b.get("last_at")).compareTo(orEmpty((String) a.get("last_at"))));
        return out;
    }

    private Object supportUpload(User u, Req r) {
        String ct = orEmpty(r.contentType());
        int bi = ct.indexOf("boundary=");
        if (!ct.startsWith("multipart/") || bi < 0) throw err(400, "Нужна форма multipart с полем file");
        String boundary = ct.substring(bi + 9).split(";")[0].trim().replace("\"", "");
        byte[] body = r.body(), delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int headStart = pos + delim.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int next = indexOf(body, delim, headStart);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            if (head.matches("(?is).*name=\"file\".*")) {
                byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
                if (data.length > 8 * 1024 * 1024) throw err(413, "Файл больше 8 МБ");
                if (data.length == 0) throw err(400, "Пустой файл");
                String name = header(head, "filename=\"", "\"");
                String mime = header(head, "Content-Type:", "\r\n");
                Upload f = new Upload("f" + (nextId++) + hex(4), name.isBlank() ? "file" : name,
                        mime.isBlank() ? "application/octet-stream" : mime.trim(), u.login, data);
                uploads.put(f.id(), f);
                return m("id", f.id(), "name", f.name(), "mime", f.mime(), "size", (long) data.length);
            }
            pos = next;
        }
        throw err(400, "В форме нет поля file");
    }

    private static String header(String head, String from, String to) {
        int i = head.toLowerCase(Locale.ROOT).indexOf(from.toLowerCase(Locale.ROOT));
        if (i < 0) return "";
        int s = i + from.length(), e = head.indexOf(to, s);
        return (e < 0 ? head.substring(s) : head.substring(s, e)).trim();
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private Object supportFile(User u, String id) {
        Upload f = uploads.get(id);
        if (f == null) throw err(404, "Файл не найден");
        boolean allowed = u.admin || f.owner().equalsIgnoreCase(u.login) || u.thread.stream().anyMatch(x -> x.files.contains(id));
        if (!allowed) throw err(403, "Нет доступа к файлу");
        return new Raw(200, f.mime(), f.bytes());
    }

    // ─── small helpers ───────────────────────────────────────────────────────────────────────

    static long now() {
        return System.currentTimeMillis();
    }

    static String iso(long ms) {
        return Instant.ofEpochSecond(Math.floorDiv(ms, 1000)).toString();
    }

    static String day(long ms) {
        return LocalDate.ofInstant(Instant.ofEpochMilli(ms), ZoneOffset.UTC).toString();
    }

    static double round(double v, int decimals) {
        double p = Math.pow(10, decimals);
        return Math.round(v * p) / p;
    }

    static String fmt(double v) {
        return new java.math.BigDecimal(Double.toString(v)).stripTrailingZeros().toPlainString();
    }

    static String mask(String s) {
        if (s == null || s.isEmpty()) return "";
        return s.length() <= 6 ? "••••" : s.substring(0, 3) + "…" + s.substring(s.length() - 3);
    }

    static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String sha(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static ApiError err(int status, String detail) {
        return new ApiError(status, detail);
    }

    /** An ordered map from key/value pairs; null values are left out of the JSON. */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) out.put((String) kv[i], kv[i + 1]);
        return out;
    }

    static JsonElement json(Object v) {
        if (v instanceof Boolean b) return new JsonPrimitive(b);
        if (v instanceof Number n) return new JsonPrimitive(n);
        return new JsonPrimitive(String.valueOf(v));
    }

    private static int intOf(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw err(404, "Неверный id: " + s);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            String k = i < 0 ? part : part.substring(0, i), v = i < 0 ? "" : part.substring(i + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String q(Req r, String k) {
        String v = r.query().get(k);
        return v == null || v.isEmpty() ? null : v;
    }

    private static String qOr(Req r, String k, String def) {
        String v = q(r, k);
        return v == null ? def : v;
    }

    private static String qNeed(Req r, String k) {
        String v = q(r, k);
        if (v == null) throw err(400, "Нет параметра " + k);
        return v;
    }

    private static int qInt(Req r, String k, int def) {
        String v = q(r, k);
        try {
            return v == null ? def : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw err(400, "Параметр " + k + " — целое число");
        }
    }

    private static long qLong(Req r, String k) {
        try {
            return Long.parseLong(qNeed(r, k));
        } catch (NumberFormatException e) {
            throw err(400, "Параметр " + k + " — целое число");
        }
    }

    private static Double qDouble(Req r, String k) {
        String v = q(r, k);
        try {
            return v == null ? null : Double.valueOf(v);
        } catch (NumberFormatException e) {
            throw err(400, "Параметр " + k + " — число");
        }
    }

    private static JsonObject body(Req r) {
        if (r.body().length == 0) return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(new String(r.body(), StandardCharsets.UTF_8));
            if (!e.isJsonObject()) throw err(400, "Тело запроса должно быть JSON-объектом");
            return e.getAsJsonObject();
        } catch (com.google.gson.JsonParseException e) {
            throw err(400, "Тело запроса — не JSON");
        }
    }

    private static String s(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String need(JsonObject o, String k) {
        String v = s(o, k);
        if (v == null) throw err(400, "Нет поля " + k);
        return v;
    }

    private static Double d(JsonObject o, String k) {
        try {
            String v = s(o, k);
            return v == null ? null : Double.valueOf(v);
        } catch (NumberFormatException e) {
            throw err(400, "Поле " + k + " — число");
        }
    }

    private static Integer integer(JsonObject o, String k) {
        Double v = d(o, k);
        return v == null ? null : (int) Math.round(v);
    }

    private static long lng(JsonObject o, String k) {
        Double v = d(o, k);
        if (v == null) throw err(400, "Нет поля " + k);
        return new java.math.BigDecimal(need(o, k)).longValue();
    }

    private static Boolean bool(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonPrimitive() || !e.getAsString().matches("true|false")) throw err(400, "Поле " + k + " — true или false");
        return Boolean.parseBoolean(e.getAsString());
    }
}
