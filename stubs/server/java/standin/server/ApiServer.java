/*
 * Stand-in for the app's API server, which can't be had. A small in-memory HTTP server (JDK
 * HttpServer + Gson) that answers the calls the app's jobs make: sign-in and account
 * (UserAuthApi), rewards (TransactionApi, with a KMS-style Decrypt for the signing key), training
 * and homework records, and the app-update change info. Users, tokens, codes and records live in
 * memory; every answer is computed from the requests. Listens on 127.0.0.1 only.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves the app's API calls from memory on the loopback address. handle reads each request, logs
 * its headers by path and, under the server's lock, lets route answer through a fixed switch of
 * account, reward, update and record endpoints, then through each Area in list order; the first
 * non-null answer wins, and 404 follows otherwise. An ApiError becomes its own status and JSON
 * body, and any other RuntimeException becomes a 400 with CODE_BAD_REQUEST. Bearer tokens map to
 * user ids. A reward transaction needs the user's signing key, which is handed out
 * AES-GCM-encrypted; the Decrypt endpoint, on a raw-socket thread or at the root path, turns it
 * back into plain text.
 */
public final class ApiServer {
    private final ServerSocket kmsSocket;
    private final Map<String, Map<String, List<String>>> requestHeaders = new HashMap<>();
    /** The seeded user that signs in with the MD5 password. */
    public static final String SEED_ACCOUNT = "13800000000";
    public static final String SEED_PASSWORD = "focus123";
    /** The seeded user whose password is checked through the salt flow (code 10010021). */
    public static final String SALTED_ACCOUNT = "13900000000";
    public static final String SALTED_PASSWORD = "focus456";

    static final int CODE_PHONE_USED = 10010000;
    static final int CODE_BAD_PASSWORD = 10010001;
    static final int CODE_NO_ACCOUNT = 10010002;
    static final int CODE_BAD_CODE = 10010003;
    static final int CODE_ACCOUNT_EXISTS = 10010004;
    static final int CODE_NEED_SALT = 10010021;
    static final int CODE_BAD_REQUEST = 10000400;
    static final int CODE_UNAUTHORIZED = 10000401;
    static final int CODE_NOT_FOUND = 10000404;
    static final int CODE_BAD_SIGNATURE = 10020001;
    static final int CODE_REWARD_TAKEN = 10020002;

    /** Transaction types and their coins, served by family/transaction/rule. */
    static final Map<String, Integer> RULES = new LinkedHashMap<>();

    static {
        RULES.put("LOGIN_NEW_USER_FIRST", 50);
        RULES.put("LOGIN_OLD_USER_FIRST", 30);
        RULES.put("LOGIN_DAILY", 10);
        RULES.put("TRAINING_ST_MED_IN_PROG", 5);
        RULES.put("TRAINING_ST_COMPL", 10);
        RULES.put("TRAINING_ST_IN_PROG", 5);
        // a game's own coins, paid in batches of at most this many
        RULES.put("TRAINING_ST_IN_PROG_BATCH", 100);
        RULES.put("ELEVATE_ST_OC_COMPL", 5);
        RULES.put("HOMEWORK_ST_IN_PROG", 2);
    }

    static final String[] DIVISIONS = {"Bronze", "Silver", "Gold", "Platinum", "Diamond", "Master"};

    static final class User {
        final String id;
        String account;
        String phone;
        String passwordMd5;
        /** Set for accounts that sign in through the salt flow; keyHash is PBKDF2 of the password. */
        String salt;
        String keyHash;
        boolean active = true;
        /** Accounts from before this run count as old users for the first-login reward. */
        boolean old;
        String nickname = "";
        String avatar;
        int gender = -1;
        int grade;
        int birthYear;
        int birthMonth;
        int birthDay;
        int corns;
        String signingKey;
        final List<Integer> providers = new ArrayList<>();
        final List<String> firstRewards = new ArrayList<>();
        LocalDate lastDaily;
        final List<Record> records = new ArrayList<>();
        /** The reward transactions granted, as family/transaction answered them: the coin ledger. */
        final List<JsonObject> transactions = new ArrayList<>();
        boolean evaluated;
        /** The headband's state as the app last reported it (HeadbandArea), or null. */
        JsonObject hardware;

        User(String id) {
            this.id = id;
        }
    }

    static final class Record {
        int id;
        long time;
        /** The record as the app sent it. */
        JsonObject body;
        LocalDate day;
        double avgAttention;
        boolean homework;
        int reportId;
        /** The X-App-Version the record was uploaded with. */
        String appVersion;
    }

    static final class ApiError extends RuntimeException {
        final int status;
        final JsonObject body;

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            body = new JsonObject();
            body.addProperty("code", code);
            body.addProperty("message", message);
        }

        ApiError data(JsonObject data) {
            body.add("data", data);
            return this;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final SecretKey kmsKey;
    private final String kmsKeyId = "key-" + UUID.randomUUID();
    final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    final Map<String, String> codes = new HashMap<>();
    private int nextUserId = 10001;
    private int nextRecordId = 1;
    private final Map<String, Integer> dayReports = new HashMap<>();
    private int latestVersionCode = 67;
    private String latestVersion = "current";
    private boolean forceUpdate;
    private List<String> releaseNotes = new ArrayList<>();
    /** Catalogue data (courses, goods, lands, questions): catalogue.json beside this class. */
    final JsonObject catalogue;
    /** The parts of the API beyond accounts, rewards and records, each in a file of its own. */
    private final List<Area> areas;

    private ApiServer(int port) throws IOException {
        kmsSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread kmsThread = new Thread(this::serveKms, "stand-in-kms");
        kmsThread.setDaemon(true);
        kmsThread.start();
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            kmsKey = generator.generateKey();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        User seed = addUser(SEED_ACCOUNT, SEED_PASSWORD);
        seed.nickname = "Focus Tester";
        seed.gender = 0;
        seed.grade = 7;
        seed.birthYear = 2010;
        seed.birthMonth = 5;
        seed.birthDay = 20;
        seed.old = true;
        User salted = addUser(SALTED_ACCOUNT, SALTED_PASSWORD);
        salted.salt = hex(randomBytes(16)).toLowerCase();
        setPassword(salted, SALTED_PASSWORD);
        salted.nickname = "Salted Tester";
        salted.gender = 1;
        salted.grade = 8;
        salted.birthYear = 2009;
        salted.birthMonth = 3;
        salted.birthDay = 2;
        salted.old = true;

        try (java.io.Reader data = new InputStreamReader(
            ApiServer.class.getResourceAsStream("catalogue.json"), StandardCharsets.UTF_8)) {
            catalogue = new JsonParser().parse(data).getAsJsonObject();
        }
        areas = Arrays.asList(new HeadbandArea(this), new TrainArea(this), new HomeworkArea(this),
            new ReportArea(this), new CourseArea(this), new MineArea(this), new MallArea(this),
            new PlanetArea(this), new EventArea(this));

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-api-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on port (0 picks a free one). */
    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on 127.0.0.1:" + port, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        try {
            kmsSocket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /**
     * The KMS-style Decrypt endpoint on its own port, for the KMS SDK: it reads the Content-Type
     * header with exactly that spelling, which the JDK's HTTP server does not keep.
     */
    public String kmsUrl() {
        return "http://127.0.0.1:" + kmsSocket.getLocalPort() + "/";
    }

    private void serveKms() {
        while (!kmsSocket.isClosed()) {
            try (Socket socket = kmsSocket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String target = in.readLine().split(" ")[1];
                int length = 0;
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    if (line.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                char[] body = new char[length];
                for (int read = 0; read < length; ) {
                    read += Math.max(0, in.read(body, read, length - read));
                }
                int status = 200;
                Object answer;
                synchronized (this) {
                    try {
                        answer = kms(target.contains("?") ? target.substring(target.indexOf('?') + 1) : null, new String(body));
                    } catch (ApiError e) {
                        status = e.status;
                        answer = e.body;
                    }
                }
                byte[] out = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
                OutputStream os = socket.getOutputStream();
                os.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Bad Request") + "\r\nContent-Type: application/json;charset=UTF-8\r\n"
                    + "Content-Length: " + out.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                os.write(out);
                os.flush();
            } catch (IOException | RuntimeException e) {
                if (kmsSocket.isClosed()) {
                    return;
                }
            }
        }
    }

    /** The headers of the last request to path (the server's request log), or null. */
    public synchronized Map<String, List<String>> lastHeaders(String path) {
        return requestHeaders.get(path);
    }

    /** The EEG reports that the app uploaded (HeadbandArea), oldest first. */
    public synchronized List<JsonObject> eegReports() {
        for (Area area : areas) {
            if (area instanceof HeadbandArea) {
                return new ArrayList<>(((HeadbandArea) area).reports);
            }
        }
        return new ArrayList<>();
    }

    /** The last SMS or e-mail code sent to account, or null. */
    public synchronized String lastCode(String account) {
        return codes.get(account);
    }

    /** The keys of the analytics events that the app uploaded for account's user, oldest first. */
    public synchronized List<String> trackedEvents(String account) {
        return area(EventArea.class).trackedKeys(byAccount(account).id);
    }

    /** The bodies of the training and homework records that account's user uploaded, oldest first. */
    public synchronized List<JsonObject> records(String account) {
        List<JsonObject> bodies = new ArrayList<>();
        byAccount(account).records.forEach(r -> bodies.add(r.body));
        return bodies;
    }

    /** Moves the start of account's 7-day experience and the days of its records into the past, as if days had passed. */
    public synchronized void passDays(String account, int days) {
        User u = byAccount(account);
        u.records.forEach(r -> r.day = r.day.minusDays(days));
        area(EventArea.class).backdate(u.id, days);
    }

    <A extends Area> A area(Class<A> type) {
        return areas.stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    /** Sets what the change-info JSON announces as the latest app version. */
    public synchronized void setLatestVersion(int versionCode, String versionName, boolean force, String... notes) {
        latestVersionCode = versionCode;
        latestVersion = versionName;
        forceUpdate = force;
        releaseNotes = new ArrayList<>(Arrays.asList(notes));
    }

    /** The path of the app-update change info, relative to baseUrl(). */
    public String changelogUrl() {
        return baseUrl() + "app/changelog.json";
    }

    public static void main(String[] args) throws InterruptedException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in API server at " + server.baseUrl());
        System.out.println("  user " + SEED_ACCOUNT + " / " + SEED_PASSWORD);
        System.out.println("  user " + SALTED_ACCOUNT + " / " + SALTED_PASSWORD + " (salted sign-in)");
        System.out.println("  change info at " + server.changelogUrl());
        System.out.println("  KMS Decrypt at " + server.kmsUrl() + " (the app's focus.kms setting)");
        Thread.currentThread().join();
    }

    // ---- dispatch

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String contentType = "application/json;charset=UTF-8";
        byte[] out;
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            byte[] in = ex.getRequestBody().readAllBytes();
            Object answer;
            synchronized (this) {
                requestHeaders.put(path, ex.getRequestHeaders());
                answer = route(ex, method, path, in);
            }
            if (answer instanceof byte[]) {
                out = (byte[]) answer;
                contentType = "application/vnd.android.package-archive";
            } else if (answer instanceof Raw) {
                out = ((Raw) answer).bytes;
                contentType = ((Raw) answer).contentType;
            } else {
                out = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiError e) {
            status = e.status;
            out = gson.toJson(e.body).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 400;
            out = gson.toJson(new ApiError(400, CODE_BAD_REQUEST, "Bad request: " + e.getMessage()).body)
                .getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(HttpExchange ex, String method, String path, byte[] in) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String body = new String(in, StandardCharsets.UTF_8);
        if (path.equals("/")) {
            return kms(ex.getRequestURI().getRawQuery(), body);
        }
        if (method.equals("GET") && path.startsWith("/app/download/")) {
            return apkBytes(path.substring("/app/download/".length()));
        }
        switch (method + " " + path) {
            case "POST /auth/login":
                return login(json(body));
            case "POST /auth/register":
                return register(json(body));
            case "POST /captcha/send":
                return sendCode(json(body));
            case "POST /captcha/verify": {
                JsonObject b = json(body);
                return str(b, "code").equals(codes.get(str(b, "account")));
            }
            case "GET /user/info":
                return userInfo(user(auth));
            case "PATCH /user/info":
                return updateUserInfo(user(auth), json(body));
            case "POST /auth/google/login":
            case "POST /auth/facebook/login":
                throw new ApiError(401, CODE_UNAUTHORIZED, "The sign-in service gave no valid token");
            case "POST /auth/phone/bind":
                return bindPhone(user(auth), json(body));
            case "POST /auth/account/merge":
                return merge(user(auth), json(body));
            case "GET /auth/token/refresh": {
                User u = user(auth);
                tokens.remove(token(auth));
                JsonObject r = new JsonObject();
                r.addProperty("token", newToken(u));
                return r;
            }
            case "PATCH /account/password/reset":
                return resetPassword(json(body));
            case "GET /app/changelog.json":
                return changelog();
            case "GET /family/encryption/signing-key":
                return signingKey(user(auth));
            case "GET /family/transaction/rule":
                return rules(auth);
            case "POST /family/transaction":
                return transaction(ex, auth, json(body));
            case "GET /training/record/trend":
                return trend(user(auth));
            case "POST /training/record/v1/add":
                return addRecord(user(auth), json(body), false, ex.getRequestHeaders().getFirst("X-App-Version"));
            case "POST /homework/v1/record/add":
                return addRecord(user(auth), json(body), true, ex.getRequestHeaders().getFirst("X-App-Version"));
            default:
                Call call = new Call(this, ex, method, path, auth, in);
                for (Area area : areas) {
                    Object answer = area.route(call);
                    if (answer != null) {
                        return answer;
                    }
                }
                throw new ApiError(404, CODE_NOT_FOUND, "No such endpoint: " + method + " " + path);
        }
    }

    // ---- accounts

    private User addUser(String account, String password) {
        User u = new User(String.valueOf(nextUserId++));
        u.account = account;
        if (!account.contains("@")) {
            u.phone = account;
        }
        setPassword(u, password);
        users.put(u.id, u);
        return u;
    }

    void setPassword(User u, String plain) {
        u.passwordMd5 = md5(plain).toUpperCase();
        if (u.salt != null) {
            u.keyHash = keyHash(plain, u.salt);
        }
    }

    private User byAccount(String account) {
        for (User u : users.values()) {
            if (account.equals(u.account) || account.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    private static String token(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        return authorization.substring("Bearer ".length());
    }

    User user(String authorization) {
        String id = tokens.get(token(authorization));
        if (id == null || !users.containsKey(id)) {
            throw new ApiError(401, CODE_UNAUTHORIZED, "Please sign in again");
        }
        return users.get(id);
    }

    private String newToken(User u) {
        String t = hex(randomBytes(24)).toLowerCase();
        tokens.put(t, u.id);
        return t;
    }

    private JsonObject session(User u) {
        JsonObject r = new JsonObject();
        r.addProperty("token", newToken(u));
        r.addProperty("id", u.id);
        r.addProperty("active", u.active);
        r.add("userInfo", userInfo(u));
        return r;
    }

    JsonObject userInfo(User u) {
        JsonObject r = new JsonObject();
        r.addProperty("nickname", u.nickname);
        r.addProperty("avatar", u.avatar);
        r.addProperty("phone", u.phone);
        r.addProperty("gender", u.gender);
        r.addProperty("grade", u.grade);
        r.addProperty("birthYear", u.birthYear);
        r.addProperty("birthMonth", u.birthMonth);
        r.addProperty("birthDay", u.birthDay);
        r.addProperty("corns", u.corns);
        JsonObject division = new JsonObject();
        int level = Math.min(u.corns / 100, DIVISIONS.length - 1);
        division.addProperty("name", DIVISIONS[level]);
        division.addProperty("label", "");
        division.addProperty("icon", baseUrl() + "division/icon/" + level + ".png");
        division.addProperty("stars", level == DIVISIONS.length - 1 ? 5 : (u.corns % 100) / 20);
        division.addProperty("maxStars", 5);
        r.add("division", division);
        JsonArray external = new JsonArray();
        for (int p : u.providers) {
            JsonObject e = new JsonObject();
            e.addProperty("provider", p);
            external.add(e);
        }
        r.add("externalList", external);
        r.add("hardware", u.hardware);
        return r;
    }

    private static final int LOGIN_TYPE_SMS = 2;

    private JsonObject login(JsonObject b) {
        if (b.has("keyHash")) {
            User u = byAccount(str(b, "account"));
            if (u == null) {
                throw new ApiError(400, CODE_NO_ACCOUNT, "This account does not exist");
            }
            if (u.salt == null || !u.salt.equals(str(b, "salt")) || !u.keyHash.equals(str(b, "keyHash"))) {
                throw new ApiError(400, CODE_BAD_PASSWORD, "Wrong account or password");
            }
            return session(u);
        }
        User u = byAccount(str(b, "loginName"));
        if (u == null) {
            throw new ApiError(400, CODE_NO_ACCOUNT, "This account does not exist");
        }
        if (b.has("type") && b.get("type").getAsInt() == LOGIN_TYPE_SMS) {
            // an SMS sign-in sends the code where the password goes, MD5-hashed like a password
            String sent = codes.get(u.account);
            if (sent == null || !md5(sent).toUpperCase().equals(str(b, "password"))) {
                throw new ApiError(400, CODE_BAD_CODE, "Wrong verification code");
            }
            codes.remove(u.account);
            return session(u);
        }
        if (u.salt != null) {
            JsonObject data = new JsonObject();
            data.addProperty("salt", u.salt);
            throw new ApiError(400, CODE_NEED_SALT, "Sign in again with the salted key").data(data);
        }
        if (!u.passwordMd5.equals(str(b, "password"))) {
            throw new ApiError(400, CODE_BAD_PASSWORD, "Wrong account or password");
        }
        return session(u);
    }

    private static boolean validAccount(String account) {
        return account.matches("\\d{6,15}") || account.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    void checkCode(String account, String code) {
        String sent = codes.get(account);
        if (sent == null || !sent.equals(code)) {
            throw new ApiError(400, CODE_BAD_CODE, "Wrong verification code");
        }
    }

    private boolean sendCode(JsonObject b) {
        String account = str(b, "account");
        int type = b.get("type").getAsInt();
        if (!validAccount(account)) {
            throw new ApiError(400, CODE_BAD_REQUEST, "Not a phone number or e-mail address");
        }
        if (type == 1 && byAccount(account) != null) {
            throw new ApiError(409, CODE_ACCOUNT_EXISTS, "This account is already registered");
        }
        String code = String.valueOf(100000 + random.nextInt(900000));
        codes.put(account, code);
        System.out.println("[stand-in SMS] to " + account + " (type " + type + "): code " + code);
        return true;
    }

    private JsonObject register(JsonObject b) {
        String account = str(b, "account");
        if (!validAccount(account)) {
            throw new ApiError(400, CODE_BAD_REQUEST, "Not a phone number or e-mail address");
        }
        if (byAccount(account) != null) {
            throw new ApiError(409, CODE_ACCOUNT_EXISTS, "This account is already registered");
        }
        checkCode(account, str(b, "code"));
        codes.remove(account);
        return session(addUser(account, str(b, "password")));
    }

    private JsonObject updateUserInfo(User u, JsonObject b) {
        if (b.has("nickname")) {
            u.nickname = str(b, "nickname");
        }
        u.birthYear = intOr(b, "birthYear", u.birthYear);
        u.birthMonth = intOr(b, "birthMonth", u.birthMonth);
        u.birthDay = intOr(b, "birthDay", u.birthDay);
        u.grade = intOr(b, "grade", u.grade);
        u.gender = intOr(b, "gender", u.gender);
        return userInfo(u);
    }

    private JsonObject bindPhone(User u, JsonObject b) {
        String phone = str(b, "phone");
        checkCode(phone, str(b, "code"));
        User other = byAccount(phone);
        if (other != null && other != u) {
            JsonObject data = new JsonObject();
            data.addProperty("nickname", other.nickname);
            data.addProperty("avatar", other.avatar == null ? "" : other.avatar);
            data.addProperty("phone", phone);
            throw new ApiError(409, CODE_PHONE_USED, "This phone number is already used by another account").data(data);
        }
        codes.remove(phone);
        u.phone = phone;
        if (u.account == null) {
            u.account = phone;
        }
        setPassword(u, str(b, "password"));
        u.active = true;
        return session(u);
    }

    /** The signed-in (third-party) account joins the phone's account, which signs in. */
    private JsonObject merge(User u, JsonObject b) {
        String phone = str(b, "phone");
        checkCode(phone, str(b, "code"));
        User target = byAccount(phone);
        if (target == null) {
            throw new ApiError(400, CODE_NO_ACCOUNT, "This account does not exist");
        }
        codes.remove(phone);
        if (target != u) {
            target.providers.addAll(u.providers);
            target.corns += u.corns;
            users.remove(u.id);
            tokens.values().removeIf(u.id::equals);
        }
        setPassword(target, str(b, "password"));
        return session(target);
    }

    private boolean resetPassword(JsonObject b) {
        String account = str(b, "account");
        User u = byAccount(account);
        if (u == null) {
            throw new ApiError(400, CODE_NO_ACCOUNT, "This account does not exist");
        }
        checkCode(account, str(b, "code"));
        codes.remove(account);
        setPassword(u, str(b, "password"));
        return true;
    }

    // ---- app update

    private JsonObject changelog() {
        JsonObject r = new JsonObject();
        byte[] apk = apkBytes(latestVersion + ".apk");
        r.addProperty("latestVersionCode", latestVersionCode);
        r.addProperty("latestVersion", latestVersion);
        r.addProperty("isConstraint", forceUpdate ? "Yes" : "No");
        JsonArray notes = new JsonArray();
        releaseNotes.forEach(notes::add);
        r.add("releaseNotes", notes);
        r.addProperty("url", baseUrl() + "app/download/" + latestVersion + ".apk");
        r.addProperty("size", apk.length);
        r.addProperty("md5", md5(apk));
        return r;
    }

    /** The package offered for download: a placeholder file named after the version. */
    private byte[] apkBytes(String file) {
        return ("stand-in app package " + file + " (version code " + latestVersionCode + ")\n")
            .getBytes(StandardCharsets.UTF_8);
    }

    // ---- rewards

    private JsonArray rules(String auth) {
        user(auth);
        JsonArray r = new JsonArray();
        RULES.forEach((type, value) -> {
            JsonObject rule = new JsonObject();
            rule.addProperty("transactionType", type);
            rule.addProperty("value", value);
            r.add(rule);
        });
        return r;
    }

    private JsonObject signingKey(User u) {
        if (u.signingKey == null) {
            u.signingKey = hex(randomBytes(16)).toLowerCase();
        }
        JsonObject r = new JsonObject();
        r.addProperty("encKey", encrypt(u.signingKey));
        return r;
    }

    /** X-Ca-Signature must be hex HMAC-SHA256 of the Authorization header, keyed with the user's signing key. */
    private JsonObject transaction(HttpExchange ex, String auth, JsonObject b) {
        User u = user(auth);
        String signature = ex.getRequestHeaders().getFirst("X-Ca-Signature");
        if (u.signingKey == null || signature == null
            || !MessageDigest.isEqual(hmacHex(u.signingKey, auth).getBytes(StandardCharsets.UTF_8),
                signature.getBytes(StandardCharsets.UTF_8))) {
            throw new ApiError(403, CODE_BAD_SIGNATURE, "The transaction signature does not match");
        }
        String type = str(b, "tranType");
        Integer value = RULES.get(type);
        if (value == null) {
            throw new ApiError(400, CODE_BAD_REQUEST, "Unknown transaction type " + type);
        }
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        boolean granted;
        switch (type) {
            case "LOGIN_OLD_USER_FIRST":
            case "LOGIN_NEW_USER_FIRST":
                granted = u.old == type.equals("LOGIN_OLD_USER_FIRST") && !u.firstRewards.contains(type);
                if (granted) {
                    u.firstRewards.add(type);
                }
                break;
            case "LOGIN_DAILY":
                granted = !today.equals(u.lastDaily);
                u.lastDaily = today;
                break;
            case "TRAINING_ST_IN_PROG_BATCH":
                value = Math.min(value, intOr(b, "coin", 0));
                granted = value > 0;
                break;
            default:
                granted = true;
        }
        if (!granted) {
            throw new ApiError(409, CODE_REWARD_TAKEN, "This reward is not available");
        }
        u.corns += value;
        JsonObject r = new JsonObject();
        r.addProperty("nonce", str(b, "nonce"));
        r.addProperty("value", value);
        r.addProperty("createdAt", System.currentTimeMillis());
        r.addProperty("transactionType", type);
        u.transactions.add(r);
        return r;
    }

    // ---- records

    /** Average attention per day of the user's records, newest day first, at most seven days. */
    private JsonArray trend(User u) {
        List<Double> means = new ArrayList<>(ReportArea.dayMeans(u).values());
        Collections.reverse(means);
        JsonArray out = new JsonArray();
        means.stream().limit(7).forEach(out::add);
        return out;
    }

    /**
     * Stores a training or homework record and answers a TrainResult: the record's award, the mean of
     * the attention values of its EEG, stars (level) from that mean, and the ids of the record and of
     * the user's report for the day. entityType is what it trained (ReportArea.type).
     */
    private JsonObject addRecord(User u, JsonObject b, boolean homework, String appVersion) {
        List<Double> attention = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : b.entrySet()) {
            if (e.getValue().isJsonObject() && e.getValue().getAsJsonObject().has("attentionData")) {
                e.getValue().getAsJsonObject().getAsJsonArray("attentionData").forEach(v -> attention.add(v.getAsDouble()));
            }
        }
        Record record = new Record();
        record.id = nextRecordId++;
        record.time = System.currentTimeMillis();
        record.body = b;
        record.day = LocalDate.now(ZoneOffset.UTC);
        record.avgAttention = attention.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        record.appVersion = appVersion;
        u.records.add(record);
        // the coins of the award were paid by the transactions the app made; the record only tells them
        int award = intOr(b, "award", 0);
        String dayKey = u.id + "/" + record.day;
        if (!dayReports.containsKey(dayKey)) {
            dayReports.put(dayKey, record.id);
        }
        record.homework = homework;
        record.reportId = dayReports.get(dayKey);
        JsonObject r = new JsonObject();
        r.addProperty("id", record.id);
        r.addProperty("dayReportId", dayReports.get(dayKey));
        r.addProperty("entityType", area(ReportArea.class).type(record));
        r.addProperty("award", award);
        r.addProperty("avgAttention", record.avgAttention);
        r.addProperty("level", ReportArea.level(record.avgAttention));
        return r;
    }

    // ---- KMS-compatible Decrypt (Aliyun RPC style: Action=Decrypt, CiphertextBlob)

    private Object kms(String query, String body) {
        // Only Action and CiphertextBlob are read here, and any access-key, timestamp or signature
        // parameters are ignored, whereas the public KMS service that this Decrypt imitates
        // rejects requests that are not signed.
        Map<String, String> p = new HashMap<>();
        parseForm(query, p);
        parseForm(body, p);
        String requestId = UUID.randomUUID().toString();
        JsonObject r = new JsonObject();
        r.addProperty("RequestId", requestId);
        if (!"Decrypt".equals(p.get("Action"))) {
            throw kmsError(requestId, "InvalidAction.NotFound", "Specified api is not found");
        }
        String plain;
        try {
            plain = decrypt(p.get("CiphertextBlob"));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw kmsError(requestId, "InvalidCiphertext", "The ciphertext cannot be decrypted");
        }
        r.addProperty("KeyId", kmsKeyId);
        r.addProperty("KeyVersionId", kmsKeyId + "-v1");
        r.addProperty("Plaintext", plain);
        return r;
    }

    private static ApiError kmsError(String requestId, String code, String message) {
        ApiError e = new ApiError(400, 0, message);
        e.body.remove("code");
        e.body.remove("message");
        e.body.addProperty("RequestId", requestId);
        e.body.addProperty("Code", code);
        e.body.addProperty("Message", message);
        return e;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty() || form.trim().startsWith("{")) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** AES-GCM under this process's key; the blob is base64 of IV followed by ciphertext and tag. */
    private String encrypt(String plain) {
        try {
            byte[] iv = randomBytes(12);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, kmsKey, new GCMParameterSpec(128, iv));
            c.updateAAD(kmsKeyId.getBytes(StandardCharsets.UTF_8));
            byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + ct.length).put(iv).put(ct).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String blob) throws GeneralSecurityException {
        byte[] all = Base64.getDecoder().decode(blob);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, kmsKey, new GCMParameterSpec(128, all, 0, 12));
        c.updateAAD(kmsKeyId.getBytes(StandardCharsets.UTF_8));
        return new String(c.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
    }

    // ---- helpers

    static JsonObject json(String body) {
        return new JsonParser().parse(body).getAsJsonObject();
    }

    static String str(JsonObject b, String name) {
        JsonElement e = b.get(name);
        if (e == null || e.isJsonNull()) {
            throw new IllegalArgumentException(name + " is missing");
        }
        return e.getAsString();
    }

    static int intOr(JsonObject b, String name, int fallback) {
        JsonElement e = b.get(name);
        return e == null || e.isJsonNull() ? fallback : e.getAsInt();
    }

    byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    static String md5(String s) {
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(bytes)).toLowerCase();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** PBKDF2WithHmacSHA1, 2048 iterations, 256 bits, uppercase hex, over the salt's bytes. */
    static String keyHash(String password, String saltHex) {
        byte[] salt = new byte[saltHex.length() / 2];
        for (int i = 0; i < salt.length; i++) {
            salt[i] = (byte) Integer.parseInt(saltHex.substring(2 * i, 2 * i + 2), 16);
        }
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 2048, 256);
            return hex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hmacHex(String key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8))).toLowerCase();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
