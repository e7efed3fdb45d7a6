package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Stand-in API server: the training plan, evaluation and the training course catalogue. The
 * questions, courses, wearing tutorials and plan rules are the "train" section of catalogue.json;
 * evaluations and plans are kept per user, and a plan's progress is read from the records the app
 * uploads (a record names the plan item it finishes by itemId, a course run by courseId).
 */
final class TrainArea extends Area {
    /** The five abilities, in the order of the app's Evaluation fields and radar chart. */
    static final String[] ABILITIES = {"sustainability", "convertibility", "selectivity", "distributability", "viewability"};
    /** Plan item slots: meditation, neurofeedback, attention (course types 1 to 3), homework (type 4). */
    private static final int SLOTS = 4;

    static final class Plan {
        int id;
        int daysPerWeek;
        String appVersion;
        /** The evaluation's scores the plan was made from, in ABILITIES order. */
        int[] scores;
    }

    private final JsonObject train;
    private final JsonObject rules;
    /** The latest evaluation's scores per user, in ABILITIES order. */
    private final Map<String, int[]> evaluations = new HashMap<>();
    /** Each user's plans, the current one last. */
    private final Map<String, List<Plan>> plans = new HashMap<>();
    private final Map<Integer, Plan> plansById = new HashMap<>();

    TrainArea(ApiServer server) {
        super(server);
        train = server.catalogue.getAsJsonObject("train");
        rules = train.getAsJsonObject("plan");
    }

    @Override
    Object route(Call call) {
        String[] p = call.path.split("/");
        if (call.method.equals("GET") && call.path.matches("/train/courses/.+-5\\.mp3")) {
            return guide(call.path.substring("/train/courses/".length(), call.path.length() - "-5.mp3".length()));
        }
        if (call.method.equals("GET") && (call.path.startsWith("/train/") || call.path.startsWith("/ToC/courses/"))) {
            return media(call.path.substring(call.path.indexOf('/', 1) + 1));
        }
        if (call.is("GET", "/course/wear/list")) {
            JsonArray out = new JsonArray();
            train.getAsJsonArray("wear").forEach(w -> out.add(withChapters(w.getAsJsonObject().deepCopy(), w.getAsJsonObject())));
            return out;
        }
        if (call.is("GET", "/user/evaluation/confirm")) {
            JsonObject r = new JsonObject();
            r.addProperty("firstEvaluation", !call.user().evaluated);
            r.addProperty("totalPlanNum", plansById.size());
            return r;
        }
        if (call.is("GET", "/evaluation/question/list")) {
            call.user();
            return train.getAsJsonArray("questions");
        }
        if (call.is("POST", "/user/evaluation/submit")) {
            return submit(call.user(), new JsonParser().parse(call.body()).getAsJsonArray());
        }
        if (call.is("GET", "/user/evaluation/plan")) {
            ApiServer.User u = call.user();
            int[] scores = evaluations.get(u.id);
            if (scores == null) {
                throw new ApiServer.ApiError(404, ApiServer.CODE_NOT_FOUND, "No evaluation yet");
            }
            Plan plan = plan(u);
            return evaluation(scores, plan == null ? 0 : completedDays(u, plan).size());
        }
        if (call.is("POST", "/training/plan/generate")) {
            return generate(call.user(), call.json(), call.ex.getRequestHeaders().getFirst("X-App-Version"));
        }
        if (call.is("GET", "/training/plan/today")) {
            ApiServer.User u = call.user();
            Plan plan = plan(u);
            // no plan yet: an empty body, which the app answers by generating one
            return plan == null ? new Raw("application/json", new byte[0]) : today(u, plan);
        }
        if (call.is("GET", "/training/plan/instance")) {
            // no plan: an empty body; a plan is active (1) from its first finished day, done (2) after
            // its last; each finished day wins a friend, whose animation is the planet's
            ApiServer.User u = call.user();
            Plan plan = plan(u);
            if (plan == null) {
                return new Raw("application/json", new byte[0]);
            }
            int done = completedDays(u, plan).size();
            JsonObject r = new JsonObject();
            r.addProperty("status", done == 0 ? 0 : done >= rules.get("days").getAsInt() ? 2 : 1);
            JsonArray resources = new JsonArray();
            resources.add(resource(1, rules.get("banner").getAsString(), null));
            if (done > 0) {
                JsonArray friends = rules.getAsJsonArray("friends");
                JsonObject friend = friends.get((done - 1) % friends.size()).getAsJsonObject().deepCopy();
                friend.addProperty("type", 1);
                friend.addProperty("url", server.baseUrl() + "planet/assets/friend-" + (done - 1) % friends.size() + ".json");
                resources.add(friend);
            }
            r.add("resources", resources);
            return r;
        }
        if (call.method.equals("GET") && p.length == 5 && call.path.startsWith("/course/list/")) {
            return courseList(call.user(), Integer.parseInt(p[3]), Integer.parseInt(p[4]), Integer.parseInt(call.query("subCategory")));
        }
        if (call.method.equals("GET") && p.length == 4 && p[1].equals("course") && p[3].equals("detail")) {
            return detail(call.user(), course(Integer.parseInt(p[2])));
        }
        return null;
    }

    // ---- evaluation

    /** Each ability scores the mean of its questions' answers, from the rules' score per option label. */
    private JsonObject submit(ApiServer.User u, JsonArray answers) {
        JsonObject labelScores = rules.getAsJsonObject("scores");
        int[] sum = new int[ABILITIES.length];
        int[] count = new int[ABILITIES.length];
        for (JsonElement q : train.getAsJsonArray("questions")) {
            JsonObject question = q.getAsJsonObject();
            String label = null;
            for (JsonElement a : answers) {
                if (a.getAsJsonObject().get("questionId").getAsInt() == question.get("id").getAsInt()) {
                    label = a.getAsJsonObject().get("answer").getAsString();
                }
            }
            if (label == null || !labelScores.has(label)) {
                throw new ApiServer.ApiError(400, ApiServer.CODE_BAD_REQUEST, "Question " + question.get("id") + " has no answer");
            }
            int ability = Arrays.asList(ABILITIES).indexOf(question.get("ability").getAsString());
            sum[ability] += labelScores.get(label).getAsInt();
            count[ability]++;
        }
        int[] scores = IntStream.range(0, ABILITIES.length).map(i -> count[i] == 0 ? 0 : sum[i] / count[i]).toArray();
        evaluations.put(u.id, scores);
        u.evaluated = true;
        return evaluation(scores, 0);
    }

    /**
     * source: the scores, raised by the plan's gain in proportion to the plan days done; target:
     * source plus the gain; the review names the weakest ability, which the plan trains first.
     */
    private JsonObject evaluation(int[] scores, int daysDone) {
        int gain = rules.get("gain").getAsInt();
        int days = rules.get("days").getAsInt();
        int[] source = Arrays.stream(scores).map(s -> Math.min(100, s + gain * Math.min(daysDone, days) / days)).toArray();
        JsonObject r = new JsonObject();
        r.add("source", abilities(source, 0));
        r.add("target", abilities(source, gain));
        r.addProperty("title", rules.get("title").getAsString());
        r.addProperty("review", rules.getAsJsonObject("reviews").get(ABILITIES[byWeakness(source)[0]]).getAsString());
        return r;
    }

    private static JsonObject abilities(int[] scores, int plus) {
        JsonObject r = new JsonObject();
        for (int i = 0; i < ABILITIES.length; i++) {
            r.addProperty(ABILITIES[i], Math.min(100, scores[i] + plus));
        }
        return r;
    }

    /** Ability indexes, weakest first (ties in ABILITIES order). */
    private static Integer[] byWeakness(int[] scores) {
        Integer[] order = IntStream.range(0, scores.length).boxed().toArray(Integer[]::new);
        Arrays.sort(order, Comparator.comparingInt(i -> scores[i]));
        return order;
    }

    // ---- plan

    private Plan plan(ApiServer.User u) {
        List<Plan> list = plans.get(u.id);
        return list == null ? null : list.get(list.size() - 1);
    }

    private JsonObject generate(ApiServer.User u, JsonObject b, String appVersion) {
        int d = b.get("d").getAsInt();
        if (d < 1 || d > 7) {
            throw new ApiServer.ApiError(400, ApiServer.CODE_BAD_REQUEST, "Training days a week must be 1 to 7");
        }
        Plan plan = new Plan();
        plan.id = plansById.size() + 1;
        plan.daysPerWeek = d;
        plan.appVersion = appVersion;
        // before any evaluation (the app's placeholder plan) every ability counts as equal
        plan.scores = evaluations.getOrDefault(u.id, new int[ABILITIES.length]);
        plansById.put(plan.id, plan);
        plans.computeIfAbsent(u.id, k -> new ArrayList<>()).add(plan);
        JsonObject r = new JsonObject();
        r.addProperty("id", plan.id);
        return r;
    }

    private static int itemId(Plan plan, int day, int slot) {
        return plan.id * 10000 + day * 10 + slot;
    }

    /** The course of a plan day's slot: meditation and neurofeedback in turn, attention by the weakest abilities first. */
    private JsonObject courseOf(Plan plan, int day, int slot) {
        if (slot == SLOTS - 1) {
            return rules.getAsJsonObject("homework");
        }
        List<JsonObject> free = courses(slot + 1).stream().filter(c -> !c.has("price")).collect(Collectors.toList());
        if (slot < 2) {
            return free.get(day % free.size());
        }
        String ability = ABILITIES[byWeakness(plan.scores)[day % ABILITIES.length]];
        return free.stream().filter(c -> ability.equals(c.get("ability").getAsString())).findFirst().orElse(free.get(0));
    }

    /** The date each finished plan day was done on, in plan-day order: day k is done when a record names each of its items. */
    private List<LocalDate> completedDays(ApiServer.User u, Plan plan) {
        Map<Integer, LocalDate> done = new HashMap<>();
        for (ApiServer.Record r : u.records) {
            if (r.body.has("itemId") && !r.body.get("itemId").isJsonNull()) {
                done.put(r.body.get("itemId").getAsInt(), r.day);
            }
        }
        List<LocalDate> days = new ArrayList<>();
        for (int day = 0; ; day++) {
            LocalDate last = null;
            for (int slot = 0; slot < SLOTS; slot++) {
                LocalDate at = done.get(itemId(plan, day, slot));
                if (at == null) {
                    return days;
                }
                last = last == null || at.isAfter(last) ? at : last;
            }
            days.add(last);
        }
    }

    /**
     * Today's plan: the next plan day, or the day finished today shown as done. Once this week's
     * training days are used up the plan shows no items; after the plan's last day its status is 2.
     */
    private JsonObject today(ApiServer.User u, Plan plan) {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        List<LocalDate> done = completedDays(u, plan);
        int day = done.size();
        boolean doneToday = day > 0 && done.get(day - 1).equals(today);
        if (doneToday) {
            day--;
        }
        long thisWeek = done.stream().filter(d -> !d.equals(today)
            && d.get(IsoFields.WEEK_BASED_YEAR) == today.get(IsoFields.WEEK_BASED_YEAR)
            && d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) == today.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)).count();
        JsonObject r = new JsonObject();
        r.addProperty("status", done.size() >= rules.get("days").getAsInt() ? 2 : 1);
        int doneNow = 0;
        if (doneToday || thisWeek < plan.daysPerWeek) {
            JsonArray items = new JsonArray();
            for (int slot = 0; slot < SLOTS; slot++) {
                int id = itemId(plan, day, slot);
                boolean itemDone = u.records.stream().anyMatch(rec -> rec.body.has("itemId") && !rec.body.get("itemId").isJsonNull()
                    && rec.body.get("itemId").getAsInt() == id);
                doneNow += itemDone ? 1 : 0;
                JsonObject course = courseOf(plan, day, slot);
                JsonObject item = course == rules.getAsJsonObject("homework") ? course.deepCopy() : detail(u, course);
                item.addProperty("id", id);
                item.addProperty("planId", plan.id);
                item.addProperty("status", itemDone ? 2 : 0);
                item.addProperty("type", slot + 1);
                item.add("resources", resources(course));
                item.remove("chapters");
                items.add(item);
            }
            r.add("items", items);
        }
        r.add("lastAttention", u.records.stream().filter(rec -> rec.day.isBefore(today))
            .reduce((a, b) -> b).map(rec -> (JsonElement) new JsonPrimitive(rec.avgAttention)).orElse(JsonNull.INSTANCE));
        r.addProperty("bestAttention", u.records.stream().mapToDouble(rec -> rec.avgAttention).max().orElse(0));
        r.addProperty("completeTrainingDays", done.size());
        r.add("resources", new JsonArray());
        r.addProperty("appVersion", plan.appVersion);
        r.addProperty("completeTrainingNumToday", doneNow);
        return r;
    }

    // ---- course catalogue

    private List<JsonObject> courses(int type) {
        List<JsonObject> out = new ArrayList<>();
        train.getAsJsonArray("courses").forEach(c -> {
            if (c.getAsJsonObject().get("type").getAsInt() == type) {
                out.add(c.getAsJsonObject());
            }
        });
        return out;
    }

    private JsonObject course(int id) {
        for (JsonElement c : train.getAsJsonArray("courses")) {
            if (c.getAsJsonObject().get("id").getAsInt() == id) {
                return c.getAsJsonObject();
            }
        }
        throw new ApiServer.ApiError(404, ApiServer.CODE_NOT_FOUND, "No such course: " + id);
    }

    /**
     * For the reports: what a record trained (its course's or the homework rule's name, and type 1
     * to 4) and, for a plan item, its plan's id and day (from 0); null for a record naming neither.
     */
    JsonObject trained(ApiServer.Record r) {
        JsonObject out = new JsonObject();
        if (r.body.has("courseId") && !r.body.get("courseId").isJsonNull()) {
            JsonObject course = course(r.body.get("courseId").getAsInt());
            out.add("name", course.get("name"));
            out.add("type", course.get("type"));
            return out;
        }
        if (!r.body.has("itemId") || r.body.get("itemId").isJsonNull() || !plansById.containsKey(r.body.get("itemId").getAsInt() / 10000)) {
            return null;
        }
        int itemId = r.body.get("itemId").getAsInt();
        out.add("name", courseOf(plansById.get(itemId / 10000), itemId % 10000 / 10, itemId % 10).get("name"));
        out.addProperty("type", itemId % 10 + 1);
        out.addProperty("planId", itemId / 10000);
        out.addProperty("day", itemId % 10000 / 10);
        return out;
    }

    /** Whether the user's plan is over: all its days done, or a later plan made. */
    boolean finished(ApiServer.User u, int planId) {
        Plan plan = plansById.get(planId);
        return plan != plan(u) || completedDays(u, plan).size() >= rules.get("days").getAsInt();
    }

    /** The course a record trained: its courseId, or the course of the plan item it names. */
    private Integer courseOf(ApiServer.Record r) {
        if (r.body.has("courseId") && !r.body.get("courseId").isJsonNull()) {
            return r.body.get("courseId").getAsInt();
        }
        if (!r.body.has("itemId") || r.body.get("itemId").isJsonNull()) {
            return null;
        }
        int itemId = r.body.get("itemId").getAsInt();
        Plan plan = plansById.get(itemId / 10000);
        JsonObject course = plan == null ? null : courseOf(plan, itemId % 10000 / 10, itemId % 10);
        return course == null || !course.has("id") ? null : course.get("id").getAsInt();
    }

    /** A page (from 1) of one type's courses; a course with a price is locked until the user exchanges it in the mall. */
    private JsonObject courseList(ApiServer.User u, int pageNo, int pageSize, int type) {
        JsonArray all = new JsonArray();
        courses(type).forEach(c -> {
            JsonObject course = new JsonObject();
            course.add("id", c.get("id"));
            course.add("name", c.get("name"));
            course.addProperty("banner", server.baseUrl() + "train/courses/" + c.get("localIndex").getAsString() + ".png");
            course.add("level", c.get("level"));
            course.addProperty("unlocked", !c.has("price") || server.area(MallArea.class).exchangedCourse(u, c.get("id").getAsInt()));
            course.add("dimension", c.get("dimension"));
            all.add(course);
        });
        return page(all, pageNo, pageSize);
    }

    /**
     * A course with its media, how many runs of it all users have recorded and, for a course in
     * stages, the user's current stage: one more than the runs the user finished, up to the last.
     */
    private JsonObject detail(ApiServer.User u, JsonObject c) {
        JsonObject r = withChapters(c.deepCopy(), c);
        int id = c.get("id").getAsInt();
        r.addProperty("subCategory", c.get("type").getAsInt());
        r.addProperty("banner", server.baseUrl() + "train/courses/" + c.get("localIndex").getAsString() + ".png");
        r.addProperty("totalStudyNum", server.users.values().stream().flatMap(user -> user.records.stream())
            .filter(rec -> Integer.valueOf(id).equals(courseOf(rec))).count());
        int stages = c.has("totalStage") ? c.get("totalStage").getAsInt() : 0;
        r.addProperty("totalStage", stages);
        if (stages > 0) {
            long runs = u.records.stream().filter(rec -> Integer.valueOf(id).equals(courseOf(rec))).count();
            r.addProperty("currentStage", (int) Math.min(stages, runs + 1));
        }
        return r;
    }

    private JsonObject withChapters(JsonObject out, JsonObject c) {
        JsonObject chapter = new JsonObject();
        chapter.add("resources", resources(c));
        JsonArray chapters = new JsonArray();
        chapters.add(chapter);
        out.add("chapters", chapters);
        out.remove("media");
        return out;
    }

    /** The course's media by type (2 music, 3 voice, 5 the guide's labels, 6 guide video), served under train/courses/. */
    private JsonArray resources(JsonObject c) {
        JsonArray out = new JsonArray();
        if (c.has("media")) {
            String name = c.has("name") ? c.get("name").getAsString() : null;
            c.getAsJsonArray("media").forEach(type -> out.add(resource(type.getAsInt(),
                "courses/" + c.get("localIndex").getAsString() + "-" + type.getAsInt() + (type.getAsInt() == 6 ? ".mp4" : ".mp3"), name)));
        }
        return out;
    }

    private JsonObject resource(int type, String path, String name) {
        JsonObject r = new JsonObject();
        r.addProperty("type", type);
        r.addProperty("url", server.baseUrl() + "train/" + path);
        r.addProperty("name", name);
        return r;
    }

    /**
     * A meditation course's type 5 file, which its play screen reads as the guide's labels: a line
     * "mm:ss label mm:ss" each, from the "guides" of the train section; empty for a course without.
     */
    private Raw guide(String localIndex) {
        JsonArray lines = train.getAsJsonObject("guides").getAsJsonArray(localIndex);
        StringBuilder text = new StringBuilder();
        if (lines != null) {
            lines.forEach(line -> text.append(line.getAsString()).append('\n'));
        }
        return new Raw("text/plain", text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Placeholder media: a PNG of one colour taken from its name, or a few bytes naming the file. */
    private static Raw media(String path) {
        if (path.endsWith(".png")) {
            return new Raw("image/png", png(96, 48, new java.awt.Color(java.awt.Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.45f, 0.85f))));
        }
        return new Raw(path.endsWith(".mp4") ? "video/mp4" : "audio/mpeg", ("stand-in media " + path + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
