package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Stand-in API server: training reports, history lists, self-evaluations and share images, each
 * computed from the records the app uploaded (ApiServer.User.records). A day's report id is the id
 * of the day's first record, so one id opens both the day (/report/today/{id}) and that record
 * (/report/{id}). Records uploaded by app versions before {@link #NEW_FORMAT} get reports in the old
 * format (no appVersion in the answer).
 *
 * Also the stand-in for the Aliyun OSS bucket that share images go to, as a custom domain bound to
 * it: the app's focus.oss setting points the OSS SDK here by host name (http://localhost:port/; an IP
 * address makes the SDK expect the real OSS host's name), and the SDK sends PUT /{object}; an object
 * is stored when its x-oss-security-token is a ticket this area handed out for that object, and GET
 * serves it back.
 */
final class ReportArea extends Area {
    static final String BUCKET = "focus-share";
    /** Where share images go in the bucket, and the path they are served under. */
    static final String SHARES = "share/";
    static final String NEW_FORMAT = "3.2.5";
    /** The labels of the stars 0 to 5, as the app's strings result_* read them. */
    static final String[] RESULTS = {"Poor", "Poor", "Fair", "Medium", "Good", "Excellent"};
    /** The same stars as divisions, as the app's strings division1 to division6 read them. */
    static final String[] STAR_DIVISIONS = {"Bronze", "Silver", "Gold", "Platinum", "Diamond", "Master"};
    static final String[] TIPS = {
        "Find a quiet place and keep the headband on firmly; attention rises with practice.",
        "Find a quiet place and keep the headband on firmly; attention rises with practice.",
        "Short, regular sessions help attention stay up for longer.",
        "Attention held well for much of the session; aim to hold it a little longer next time.",
        "Attention stayed high most of the session: keep the routine.",
        "Outstanding attention throughout: try a harder stage next time."
    };
    private static final double HIGH = 65;
    private static final double LOW = 35;
    /** Meditation counts samples at or below this value as deep relaxation. */
    private static final double RELAXED = 25;

    /** Per user: self-evaluations by the day report id they were given for (which is also their id). */
    private final Map<String, Map<Integer, JsonObject>> evaluations = new HashMap<>();
    /** Share upload tickets by their security token: user id, day report id, object key, secret. */
    private final Map<String, String[]> tickets = new HashMap<>();
    /** The stand-in bucket: objects by key. */
    private final Map<String, byte[]> objects = new HashMap<>();
    /** Per user: the image shared for each day report. */
    private final Map<String, Map<Integer, String>> shares = new HashMap<>();

    ReportArea(ApiServer server) {
        super(server);
    }

    @Override
    Object route(Call call) {
        if (call.is("GET", "/training/record/summary")) {
            return summary(call.user());
        }
        if (call.is("GET", "/training/record/course/list")) {
            return courseList(call.user(), Integer.parseInt(call.query("entityType")),
                intQuery(call, "pageNo", 1), intQuery(call, "pageSize", 10));
        }
        if (call.is("POST", "/training/self_evaluation/add")) {
            return addEvaluation(call.user(), call.json());
        }
        Integer id;
        if ((id = id(call, "GET", "/training/record/(\\d+)/list")) != null) {
            return dailyRecords(call.user(), id);
        }
        if ((id = id(call, "GET", "/training/self_evaluation/(\\d+)")) != null) {
            JsonObject evaluation = evaluations.getOrDefault(call.user().id, Map.of()).get(id);
            if (evaluation == null) {
                throw new ApiServer.ApiError(404, ApiServer.CODE_NOT_FOUND, "No such self-evaluation");
            }
            return evaluation;
        }
        if ((id = id(call, "GET", "/report/today/(\\d+)")) != null) {
            return dayReport(call.user(), id);
        }
        if ((id = id(call, "GET", "/report/summary/(\\d+)")) != null) {
            return planSummary(call.user(), id);
        }
        if ((id = id(call, "GET", "/report/(\\d+)")) != null) {
            // a single report names its stars by division, as the old report screen reads them
            ApiServer.User u = call.user();
            ApiServer.Record r = record(u, id);
            JsonObject report = item(u, r);
            report.addProperty("result", STAR_DIVISIONS[level(r.avgAttention)]);
            return report;
        }
        if ((id = id(call, "POST", "/report/shareImage/(\\d+)")) != null) {
            return shareTicket(call.user(), id);
        }
        if ((id = id(call, "PUT", "/report/shareImage/(\\d+)")) != null) {
            return confirmShare(call.user(), id, ApiServer.str(call.json(), "fileName"));
        }
        if (call.path.startsWith("/" + SHARES)) {
            return object(call);
        }
        return null;
    }

    private static Integer id(Call call, String method, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(call.path);
        return call.method.equals(method) && m.matches() ? Integer.valueOf(m.group(1)) : null;
    }

    private static int intQuery(Call call, String name, int fallback) {
        String value = call.query(name);
        return value == null ? fallback : Integer.parseInt(value);
    }

    // ---- what a record is

    /** What the record trained, as the train area knows it (type, name, planId, day), or null. */
    private JsonObject trained(ApiServer.Record r) {
        return r.homework ? null : server.area(TrainArea.class).trained(r);
    }

    /** The record's entity type: 1 meditation (also a run naming no known course), 2 neural feedback, 3 attention, 4 homework. */
    int type(ApiServer.Record r) {
        JsonObject t = trained(r);
        return r.homework ? 4 : t == null ? 1 : t.get("type").getAsInt();
    }

    /** What the record trained: the plan item's or course's name, or the homework's subject. */
    private String name(ApiServer.Record r) {
        JsonObject t = trained(r);
        return r.homework ? ApiServer.str(r.body, "subject") : t == null ? "" : t.get("name").getAsString();
    }

    /** The plan a daily-plan record belongs to, or null for a course run or a homework upload. */
    private Integer planId(ApiServer.Record r) {
        JsonObject t = trained(r);
        return t == null || !t.has("planId") ? null : t.get("planId").getAsInt();
    }

    static List<Double> attention(ApiServer.Record r) {
        List<Double> values = new ArrayList<>();
        JsonObject eeg = r.body.getAsJsonObject("eeg");
        if (eeg != null && eeg.has("attentionData")) {
            eeg.getAsJsonArray("attentionData").forEach(v -> values.add(v.getAsDouble()));
        }
        return values;
    }

    /** Stars from the mean attention, 20 points a star: 61 gives 4. */
    static int level(double avgAttention) {
        return (int) Math.max(0, Math.min(5, Math.ceil(avgAttention / 20)));
    }

    /** The share of values above the high-attention line (65), in percent. */
    static double highPercent(List<Double> values) {
        return share(values, v -> v > HIGH);
    }

    static boolean newFormat(String appVersion) {
        if (appVersion == null || appVersion.isEmpty()) {
            return false;
        }
        String[] have = appVersion.split("\\.");
        String[] want = NEW_FORMAT.split("\\.");
        for (int i = 0; i < want.length; i++) {
            int h = i < have.length ? Integer.parseInt(have[i].replaceAll("\\D.*", "")) : 0;
            int w = Integer.parseInt(want[i]);
            if (h != w) {
                return h > w;
            }
        }
        return true;
    }

    private static int duration(ApiServer.Record r) {
        return ApiServer.intOr(r.body, r.homework ? "originDuration" : "duration", 0);
    }

    private static ApiServer.Record record(ApiServer.User u, int id) {
        for (ApiServer.Record r : u.records) {
            if (r.id == id) {
                return r;
            }
        }
        throw new ApiServer.ApiError(404, ApiServer.CODE_NOT_FOUND, "No such report");
    }

    /** The records of the day whose report id is given, oldest first. */
    private static List<ApiServer.Record> day(ApiServer.User u, int reportId) {
        List<ApiServer.Record> day = u.records.stream().filter(r -> r.reportId == reportId).collect(Collectors.toList());
        if (day.isEmpty()) {
            throw new ApiServer.ApiError(404, ApiServer.CODE_NOT_FOUND, "No such report");
        }
        return day;
    }

    private static double mean(List<ApiServer.Record> records) {
        return records.stream().mapToDouble(r -> r.avgAttention).average().orElse(0);
    }

    /** Mean attention per day, oldest day first. */
    static Map<LocalDate, Double> dayMeans(ApiServer.User u) {
        Map<LocalDate, List<ApiServer.Record>> days = u.records.stream()
            .collect(Collectors.groupingBy(r -> r.day, java.util.TreeMap::new, Collectors.toList()));
        Map<LocalDate, Double> means = new LinkedHashMap<>();
        days.forEach((d, records) -> means.put(d, mean(records)));
        return means;
    }

    // ---- reports

    /**
     * One record's report, in the fields of both formats: the item of a day's report and the
     * single report. avgAttentionRank is the share of other users' runs of the same type with a
     * lower mean; history the user's earlier means of that type.
     */
    private JsonObject item(ApiServer.User u, ApiServer.Record r) {
        List<Double> values = attention(r);
        int type = type(r);
        int stars = level(r.avgAttention);
        double high = highPercent(values);
        String result = RESULTS[stars];
        JsonObject o = new JsonObject();
        o.addProperty("entityName", name(r));
        o.addProperty("entityType", type);
        o.addProperty("award", ApiServer.intOr(r.body, "award", 0));
        o.addProperty("maxAttention", values.stream().mapToDouble(Double::doubleValue).max().orElse(0));
        o.addProperty("minAttention", values.stream().mapToDouble(Double::doubleValue).min().orElse(0));
        o.addProperty("avgAttention", r.avgAttention);
        o.addProperty("focusPercent", high);
        o.addProperty("highAttentionPercent", high);
        o.addProperty("content", result);
        o.addProperty("result", result);
        o.add("eeg", r.body.get("eeg"));
        JsonObject keyIndicators = new JsonObject();
        keyIndicators.addProperty("tips", TIPS[stars]);
        o.add("keyIndicators", keyIndicators);
        o.addProperty("tips", TIPS[stars]);
        o.addProperty("createdAt", r.time);
        o.addProperty("duration", duration(r));
        o.addProperty("completedDuration", duration(r));
        if (r.body.has("answerRate")) {
            o.add("answerRate", r.body.get("answerRate"));
        }
        long others = 0;
        long lower = 0;
        JsonArray history = new JsonArray();
        for (ApiServer.User other : server.users.values()) {
            for (ApiServer.Record o2 : other.records) {
                if (type(o2) == type && other != u) {
                    others++;
                    lower += o2.avgAttention < r.avgAttention ? 1 : 0;
                } else if (type(o2) == type && o2.time < r.time) {
                    history.add(o2.avgAttention);
                }
            }
        }
        o.addProperty("avgAttentionRank", others == 0 ? 100.0 : 100.0 * lower / others);
        o.add("history", history);
        JsonArray labels = new JsonArray();
        labels.add(result);
        labels.add(high >= 50 ? "Focused" : values.stream().anyMatch(v -> v > HIGH) ? "Warming up" : "Distracted");
        o.add("reviewLabels", labels);
        JsonArray reviews = new JsonArray();
        reviews.add(String.format("Attention was high for %.0f%% of the session.", high));
        o.add("reviews", reviews);
        JsonObject evaluation = evaluations.getOrDefault(u.id, Map.of()).get(r.reportId);
        o.addProperty("selfEvaluationId", evaluation == null ? null : r.reportId);
        if (newFormat(r.appVersion)) {
            o.addProperty("appVersion", r.appVersion);
        }
        return o;
    }

    /**
     * The day's report: its number in the plan, time, coins, the user's division, the streak of
     * days trained up to it, whether its mean beat the day before and every day before, one item
     * per record, and the image shared for it.
     */
    private JsonObject dayReport(ApiServer.User u, int reportId) {
        List<ApiServer.Record> day = day(u, reportId);
        ApiServer.Record first = day.get(0);
        Map<LocalDate, Double> means = dayMeans(u);
        double today = means.get(first.day);
        List<LocalDate> before = means.keySet().stream().filter(d -> d.isBefore(first.day)).collect(Collectors.toList());
        int streak = 1;
        while (means.containsKey(first.day.minusDays(streak))) {
            streak++;
        }
        JsonObject achievement = new JsonObject();
        achievement.addProperty("consequentDays", streak);
        achievement.addProperty("beyondYesterday", means.containsKey(first.day.minusDays(1)) && today > means.get(first.day.minusDays(1)));
        achievement.addProperty("newRecord", !before.isEmpty() && before.stream().allMatch(d -> today > means.get(d)));
        JsonObject o = new JsonObject();
        o.addProperty("heaven", heaven(u, first));
        o.addProperty("totalDuration", day.stream().mapToInt(ReportArea::duration).sum());
        o.addProperty("proverb", String.format("%d sessions today, average attention %.1f.", day.size(), today));
        o.addProperty("createdAt", first.time);
        o.addProperty("completedItems", day.size());
        o.addProperty("totalAward", day.stream().mapToInt(r -> ApiServer.intOr(r.body, "award", 0)).sum());
        o.addProperty("division", ApiServer.DIVISIONS[Math.min(u.corns / 100, ApiServer.DIVISIONS.length - 1)]);
        o.add("achievement", achievement);
        o.addProperty("tips", TIPS[level(today)]);
        JsonArray items = new JsonArray();
        day.forEach(r -> items.add(item(u, r)));
        o.add("reports", items);
        o.addProperty("selfEvaluationId", evaluations.getOrDefault(u.id, Map.of()).containsKey(reportId) ? reportId : null);
        o.addProperty("shareImage", shares.getOrDefault(u.id, Map.of()).get(reportId));
        if (newFormat(first.appVersion)) {
            o.addProperty("appVersion", first.appVersion);
        }
        return o;
    }

    /** The day's number: its plan day's (from 1), or for a day outside a plan how many days had records up to it. */
    private int heaven(ApiServer.User u, ApiServer.Record r) {
        JsonObject t = trained(r);
        if (t != null && t.has("day")) {
            return t.get("day").getAsInt() + 1;
        }
        return (int) u.records.stream().map(o -> o.day).filter(d -> !d.isAfter(r.day)).distinct().count();
    }

    // ---- history

    /**
     * The user's plans (planId, the id of its summary report once the plan is finished, and type 2),
     * the days with records, the homework and training counts, the seconds trained and the share of
     * other users who trained less.
     */
    private JsonObject summary(ApiServer.User u) {
        JsonArray planRecords = new JsonArray();
        u.records.stream().map(this::planId).filter(p -> p != null).distinct().forEach(p -> {
            JsonObject pr = new JsonObject();
            pr.addProperty("planId", p);
            pr.addProperty("reportId", planFinished(u, p) ? p : null);
            pr.addProperty("type", 2);
            planRecords.add(pr);
        });
        int homework = (int) u.records.stream().filter(r -> type(r) == 4).count();
        // the time studied as the Mine tab counts it
        JsonObject career = server.area(MineArea.class).career(u);
        JsonObject r = new JsonObject();
        r.add("planRecords", planRecords);
        r.addProperty("totalStudyDays", u.records.stream().map(rec -> rec.day).distinct().count());
        r.addProperty("completedHomework", homework);
        r.addProperty("completedCourse", u.records.size() - homework);
        r.add("totalStudyDuration", career.get("totalStudyDuration"));
        r.add("studyDurationPercent", career.get("studyDurationPercent"));
        return r;
    }

    private boolean planFinished(ApiServer.User u, int planId) {
        return server.area(TrainArea.class).finished(u, planId);
    }

    /**
     * One entry per day of the plan with records: the day's report id and kind (2 the one-day
     * report, 0 an old-format day), its last record's time, coins,
     * the mean attention of each kind of training, status 1 once all four kinds were done that day,
     * and the day's number in the plan.
     */
    private JsonArray dailyRecords(ApiServer.User u, int planId) {
        Map<Integer, List<ApiServer.Record>> days = new LinkedHashMap<>();
        u.records.stream().filter(r -> Integer.valueOf(planId).equals(planId(r)))
            .forEach(r -> days.computeIfAbsent(r.reportId, k -> new ArrayList<>()).add(r));
        JsonArray list = new JsonArray();
        days.forEach((reportId, records) -> {
            ApiServer.Record last = records.get(records.size() - 1);
            JsonObject d = new JsonObject();
            d.addProperty("type", newFormat(records.get(0).appVersion) ? 2 : 0);
            d.addProperty("reportId", reportId);
            d.addProperty("completedTime", last.time);
            d.addProperty("award", records.stream().mapToInt(r -> ApiServer.intOr(r.body, "award", 0)).sum());
            String[] kinds = {"meditation", "neuralfeedback", "focus", "homework"};
            for (int type = 1; type <= 4; type++) {
                int t = type;
                d.addProperty(kinds[type - 1], mean(records.stream().filter(r -> type(r) == t).collect(Collectors.toList())));
            }
            d.addProperty("status", records.stream().map(this::type).distinct().count() == 4 ? 1 : 0);
            d.addProperty("heaven", heaven(u, records.get(0)));
            list.add(d);
        });
        return list;
    }

    /** The user's runs of one type, newest first, a page at a time (pages from 1). */
    private JsonObject courseList(ApiServer.User u, int type, int page, int size) {
        List<ApiServer.Record> runs = u.records.stream().filter(r -> type(r) == type).collect(Collectors.toList());
        JsonArray all = new JsonArray();
        for (int i = runs.size() - 1; i >= 0; i--) {
            ApiServer.Record r = runs.get(i);
            JsonObject d = new JsonObject();
            d.addProperty("type", type);
            d.addProperty("reportId", r.id);
            d.addProperty("completedTime", r.time);
            d.addProperty("award", ApiServer.intOr(r.body, "award", 0));
            d.addProperty("avgAttention", Math.round(r.avgAttention));
            d.addProperty("status", 1);
            all.add(d);
        }
        return page(all, page, size);
    }

    /**
     * A finished plan's summary: its days, seconds and mean attention, and the abilities its runs
     * show, in percent: resisting distraction (samples above the low line, 35), real-time processing
     * (the mean answer rate), deep relaxation (meditation samples at 25 or below), stability (steps
     * of under 10 between samples), concentration (samples above 65) and getting into the task
     * quickly (how early a run first rises above 65).
     */
    private JsonObject planSummary(ApiServer.User u, int planId) {
        List<ApiServer.Record> runs = u.records.stream().filter(r -> Integer.valueOf(planId).equals(planId(r))).collect(Collectors.toList());
        if (runs.isEmpty() || !planFinished(u, planId)) {
            throw new ApiServer.ApiError(404, ApiServer.CODE_NOT_FOUND, "No such summary report");
        }
        List<Double> all = new ArrayList<>();
        List<Double> meditation = new ArrayList<>();
        double steps = 0;
        double stable = 0;
        double fast = 0;
        for (ApiServer.Record r : runs) {
            List<Double> values = attention(r);
            all.addAll(values);
            if (type(r) == 1) {
                meditation.addAll(values);
            }
            for (int i = 1; i < values.size(); i++) {
                steps++;
                stable += Math.abs(values.get(i) - values.get(i - 1)) < 10 ? 1 : 0;
            }
            int first = IntStream.range(0, values.size()).filter(i -> values.get(i) > HIGH).findFirst().orElse(-1);
            fast += first < 0 ? 0 : 100.0 * (values.size() - first) / values.size();
        }
        JsonObject ability = new JsonObject();
        ability.addProperty("antiInterferenceRate", share(all, v -> v > LOW));
        ability.addProperty("accuracyRate", 100 * runs.stream().filter(r -> r.body.has("answerRate") && !r.body.get("answerRate").isJsonNull())
            .mapToDouble(r -> r.body.get("answerRate").getAsDouble()).average().orElse(0));
        ability.addProperty("deepRelaxRate", share(meditation, v -> v <= RELAXED));
        ability.addProperty("highStabilityRate", steps == 0 ? 0 : 100 * stable / steps);
        ability.addProperty("concentratedRate", share(all, v -> v > HIGH));
        ability.addProperty("immersionFastRate", fast / runs.size());
        JsonObject o = new JsonObject();
        o.addProperty("totalDays", runs.stream().map(r -> r.day).distinct().count());
        o.addProperty("totalDuration", runs.stream().mapToInt(ReportArea::duration).sum());
        o.addProperty("avgAttention", mean(runs));
        o.add("comprehensiveAbility", ability);
        return o;
    }

    private static double share(List<Double> values, java.util.function.DoublePredicate test) {
        return values.isEmpty() ? 0 : 100.0 * values.stream().filter(test::test).count() / values.size();
    }

    // ---- self-evaluation

    /** Keeps the evaluation of a day report; a later one replaces it. */
    private boolean addEvaluation(ApiServer.User u, JsonObject b) {
        int reportId = b.get("reportId").getAsInt();
        day(u, reportId);
        JsonObject e = new JsonObject();
        e.add("tags", b.has("tags") ? b.get("tags") : new JsonArray());
        e.add("content", b.get("feedback"));
        e.add("attachment", b.has("attachment") ? b.get("attachment") : new JsonArray());
        evaluations.computeIfAbsent(u.id, k -> new HashMap<>()).put(reportId, e);
        return true;
    }

    // ---- share image

    /** An STS-style ticket to put one image of the day report into the bucket, and its future URL. */
    private JsonObject shareTicket(ApiServer.User u, int reportId) {
        day(u, reportId);
        String key = SHARES + u.id + "/" + reportId + "-" + UUID.randomUUID() + ".jpg";
        String token = ApiServer.hex(server.randomBytes(16));
        String secret = ApiServer.hex(server.randomBytes(16));
        tickets.put(token, new String[] {u.id, String.valueOf(reportId), key, secret});
        JsonObject o = new JsonObject();
        o.addProperty("accessKeyId", "STS." + u.id);
        o.addProperty("accessKeySecret", secret);
        o.addProperty("securityToken", token);
        o.addProperty("bucketName", BUCKET);
        o.addProperty("resourcesUri", key);
        o.addProperty("imageUrl", server.baseUrl() + key);
        return o;
    }

    /** Links an uploaded image to the day report; the image must be in the bucket. */
    private boolean confirmShare(ApiServer.User u, int reportId, String imageUrl) {
        day(u, reportId);
        if (!imageUrl.startsWith(server.baseUrl()) || !objects.containsKey(imageUrl.substring(server.baseUrl().length()))) {
            throw new ApiServer.ApiError(400, ApiServer.CODE_BAD_REQUEST, "No such image was uploaded");
        }
        shares.computeIfAbsent(u.id, k -> new HashMap<>()).put(reportId, imageUrl);
        return true;
    }

    private Object object(Call call) {
        String key = call.path.substring(1);
        if (call.method.equals("GET")) {
            byte[] bytes = objects.get(key);
            if (bytes == null) {
                throw new ApiServer.ApiError(404, ApiServer.CODE_NOT_FOUND, "NoSuchKey");
            }
            return new Raw("image/jpeg", bytes);
        }
        String[] ticket = tickets.get(call.ex.getRequestHeaders().getFirst("x-oss-security-token"));
        if (!call.method.equals("PUT") || ticket == null || !ticket[2].equals(key)) {
            throw new ApiServer.ApiError(403, ApiServer.CODE_UNAUTHORIZED, "AccessDenied");
        }
        objects.put(key, call.in);
        call.ex.getResponseHeaders().set("ETag", "\"" + ApiServer.md5(call.in).toUpperCase() + "\"");
        call.ex.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
        return new Raw("text/plain", new byte[0]);
    }
}
