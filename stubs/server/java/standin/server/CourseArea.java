package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in API server: the Courses tab (CourseApi2, CategoryApi).
 *
 * <p>Catalogue "courses": textbook categories; course plans (one grade's textbook of one subject)
 * with their units and unit courses, each a video and its quiz; family lectures, past once their
 * recording is there; excellent classes; the news banners, each opening a lecture. Per user: the
 * plans added, and per unit course the progress, the attention record, the answers (checked here
 * against the catalogue), the like and whether it is in the watch history. A token from {@code auth}
 * opens the course videos under /bhsf/videos/ for ten minutes; the HLS playlists, their segments
 * (null MPEG-TS packets) and the images (one solid colour) are made here.
 */
final class CourseArea extends Area {
    static final int CODE_BAD_VIDEO_TOKEN = 40010001;
    static final long TOKEN_MILLIS = 10 * 60 * 1000;
    private static final Pattern SEGMENT = Pattern.compile("(.+)-(\\d+)\\.ts");

    /** A user's state on one unit course. */
    private static final class Status {
        int progressTime;
        double progressPercent;
        boolean liked;
        long likedAt;
        /** In the watch history since lastWatched, until deleted from it. */
        boolean inHistory;
        long lastWatched;
        JsonObject eeg;
        double attention;
        /** Question id to {userAnswer, isCorrect}. */
        final Map<Integer, JsonObject> answers = new HashMap<>();
    }

    /** A unit course with its unit and plan. */
    private static final class Ref {
        final JsonObject plan;
        final JsonObject unit;
        final JsonObject course;

        Ref(JsonObject plan, JsonObject unit, JsonObject course) {
            this.plan = plan;
            this.unit = unit;
            this.course = course;
        }

        int id() {
            return course.get("id").getAsInt();
        }
    }

    private final Map<Integer, JsonObject> plans = new LinkedHashMap<>();
    private final Map<Integer, Ref> courses = new LinkedHashMap<>();
    /** Question id to the unit course that asks it. */
    private final Map<Integer, Ref> questions = new HashMap<>();
    /** Playable videos: the path without ".m3u8" to the duration in seconds. */
    private final Map<String, Integer> videos = new HashMap<>();
    private final Map<String, Set<Integer>> userPlans = new HashMap<>();
    private final Map<String, Map<Integer, Status>> statuses = new HashMap<>();
    /** Video token to the time it stops opening videos. */
    private final Map<String, Long> videoTokens = new HashMap<>();

    CourseArea(ApiServer server) {
        super(server);
        for (JsonElement p : data().getAsJsonArray("plans")) {
            JsonObject plan = p.getAsJsonObject();
            plans.put(plan.get("id").getAsInt(), plan);
            for (JsonElement u : plan.getAsJsonArray("units")) {
                for (JsonElement c : u.getAsJsonObject().getAsJsonArray("courses")) {
                    Ref ref = new Ref(plan, u.getAsJsonObject(), c.getAsJsonObject());
                    courses.put(ref.id(), ref);
                    ref.course.getAsJsonArray("questions").forEach(q -> questions.put(q.getAsJsonObject().get("id").getAsInt(), ref));
                    videos.put("bhsf/videos/" + ref.course.get("video").getAsString() + "400", ref.course.get("duration").getAsInt());
                }
            }
        }
        for (String kind : new String[] {"lectures", "classes"}) {
            for (JsonElement l : data().getAsJsonArray(kind)) {
                JsonElement video = l.getAsJsonObject().get("video");
                if (!video.isJsonNull()) {
                    videos.put(video.getAsString().replace(".m3u8", ""), l.getAsJsonObject().get("videoDuration").getAsInt());
                }
            }
        }
    }

    private JsonObject data() {
        return server.catalogue.getAsJsonObject("courses");
    }

    @Override
    Object route(Call call) {
        if (call.method.equals("GET") && call.path.startsWith("/bhsf/")) {
            return media(call);
        }
        switch (call.method + " " + call.path) {
            case "GET /course/textbook/category/list":
                call.user();
                return data().getAsJsonArray("categories");
            case "GET /oc/plan/all":
                return allPlans(call.user());
            case "GET /oc/plan/mine":
                return minePlans(call.user());
            case "POST /oc/plan/mine":
                return addPlans(call.user(), call.json().getAsJsonArray("coursePlanIds"));
            case "GET /oc/plan/details":
                return planDetails(call.user(), Integer.parseInt(call.query("course_plan_id")));
            case "GET /auth": {
                call.user();
                String token = ApiServer.hex(server.randomBytes(16)).toLowerCase();
                videoTokens.put(token, System.currentTimeMillis() + TOKEN_MILLIS);
                JsonObject r = new JsonObject();
                r.addProperty("token", token);
                return r;
            }
            case "PUT /oc/course/progress":
                return progress(call.user(), call.json());
            case "PUT /oc/course/report":
                return saveReport(call.user(), call.json());
            case "GET /oc/course/report":
                return report(call.user(), ref(Integer.parseInt(call.query("course_id"))));
            case "POST /oc/question/info":
                return questionLists(call.user(), call.json().getAsJsonArray("courseIds"));
            case "POST /oc/question/answer":
                return answer(call.user(), server.gson.fromJson(call.body(), JsonArray.class));
            case "GET /oc/course/history":
                return records(call.user(), false);
            case "GET /oc/course/liked":
                return records(call.user(), true);
            case "DELETE /oc/course/history":
            case "POST /oc/course/like":
            case "POST /oc/course/unlike":
                return mark(call.user(), call.path, call.query("course_ids"));
            case "GET /course/news":
                return news(call.user());
            case "GET /family/lecture":
                return familyLectures(call.user());
            case "GET /lecture/v1/list":
                return lectureList(call.user(), call);
            case "GET /dist/seniorLesson.html":
                return lecturePage(call);
            default:
                return null;
        }
    }

    // ---- plans

    private JsonObject plan(ApiServer.User u, JsonObject plan) {
        JsonObject c = new JsonObject();
        for (String field : new String[] {"id", "gradeId", "gradeName", "subjectId", "textbookCategoryId", "textbookName"}) {
            c.add(field, plan.get(field));
        }
        c.addProperty("subjectName", data().getAsJsonObject("subjects").get(plan.get("subjectId").getAsString()).getAsString());
        c.addProperty("textbookCategoryName", categoryName(plan.get("textbookCategoryId").getAsInt()));
        int number = 0;
        for (JsonElement unit : plan.getAsJsonArray("units")) {
            number += unit.getAsJsonObject().getAsJsonArray("courses").size();
        }
        c.addProperty("courseNumber", number);
        c.addProperty("userAdded", plansOf(u).contains(plan.get("id").getAsInt()));
        return c;
    }

    private String categoryName(int id) {
        for (JsonElement c : data().getAsJsonArray("categories")) {
            if (c.getAsJsonObject().get("textbookCategoryId").getAsInt() == id) {
                return c.getAsJsonObject().get("textbookCategoryName").getAsString();
            }
        }
        return "";
    }

    private Set<Integer> plansOf(ApiServer.User u) {
        return userPlans.computeIfAbsent(u.id, id -> new LinkedHashSet<>());
    }

    /** One entry per textbook category, its plans by stage (junior up to grade id 19) and subject. */
    private JsonArray allPlans(ApiServer.User u) {
        JsonArray r = new JsonArray();
        for (JsonElement category : data().getAsJsonArray("categories")) {
            JsonObject details = new JsonObject();
            for (String stage : new String[] {"junior", "senior"}) {
                for (String subject : new String[] {"Math", "Chemistry", "Physics"}) {
                    details.add(stage + subject, new JsonArray());
                }
            }
            for (JsonObject plan : plans.values()) {
                if (plan.get("textbookCategoryId").equals(category.getAsJsonObject().get("textbookCategoryId"))) {
                    String stage = plan.get("gradeId").getAsInt() <= 19 ? "junior" : "senior";
                    String subject = new String[] {"Math", "Chemistry", "Physics"}[plan.get("subjectId").getAsInt() - 1];
                    details.getAsJsonArray(stage + subject).add(plan(u, plan));
                }
            }
            JsonObject entry = new JsonObject();
            entry.add("details", details);
            r.add(entry);
        }
        return r;
    }

    private JsonObject minePlans(ApiServer.User u) {
        JsonObject r = new JsonObject();
        String[] subjects = {"math", "chemistry", "physics"};
        for (String subject : subjects) {
            r.add(subject, new JsonArray());
        }
        for (int id : plansOf(u)) {
            JsonObject plan = plans.get(id);
            r.getAsJsonArray(subjects[plan.get("subjectId").getAsInt() - 1]).add(plan(u, plan));
        }
        return r;
    }

    private JsonObject addPlans(ApiServer.User u, JsonArray ids) {
        for (JsonElement id : ids) {
            if (!plans.containsKey(id.getAsInt())) {
                throw new ApiServer.ApiError(404, ApiServer.CODE_NOT_FOUND, "No such course: " + id);
            }
        }
        ids.forEach(id -> plansOf(u).add(id.getAsInt()));
        return success();
    }

    private JsonObject planDetails(ApiServer.User u, int planId) {
        JsonObject plan = plans.get(planId);
        if (plan == null) {
            throw new ApiServer.ApiError(404, ApiServer.CODE_NOT_FOUND, "No such course: " + planId);
        }
        JsonArray content = new JsonArray();
        for (JsonElement unit : plan.getAsJsonArray("units")) {
            JsonObject entry = new JsonObject();
            entry.add("unitId", unit.getAsJsonObject().get("unitId"));
            entry.add("unitName", unit.getAsJsonObject().get("unitName"));
            JsonArray list = new JsonArray();
            unit.getAsJsonObject().getAsJsonArray("courses").forEach(c -> list.add(unitCourse(u, courses.get(c.getAsJsonObject().get("id").getAsInt()))));
            entry.add("courseList", list);
            content.add(entry);
        }
        JsonObject r = new JsonObject();
        r.add("content", content);
        return r;
    }

    // ---- unit courses

    private Ref ref(int courseId) {
        Ref ref = courses.get(courseId);
        if (ref == null) {
            throw new ApiServer.ApiError(404, ApiServer.CODE_NOT_FOUND, "No such course: " + courseId);
        }
        return ref;
    }

    private Status status(ApiServer.User u, int courseId) {
        return statuses.computeIfAbsent(u.id, id -> new HashMap<>()).computeIfAbsent(courseId, id -> new Status());
    }

    private JsonObject unitCourse(ApiServer.User u, Ref ref) {
        JsonObject plan = plan(u, ref.plan);
        JsonObject c = new JsonObject();
        c.addProperty("id", ref.id());
        c.addProperty("coursePlanId", plan.get("id").getAsInt());
        c.addProperty("textbookId", plan.get("id").getAsInt());
        for (String field : new String[] {"gradeId", "gradeName", "subjectId", "subjectName", "textbookCategoryId", "textbookCategoryName", "textbookName"}) {
            c.add(field, plan.get(field));
        }
        c.add("unitId", ref.unit.get("unitId"));
        c.add("unitName", ref.unit.get("unitName"));
        c.add("courseName", ref.course.get("courseName"));
        JsonObject video = new JsonObject();
        video.add("videoPath", ref.course.get("video"));
        video.addProperty("coverUrl", server.baseUrl() + "bhsf/img/course-" + ref.id() + ".png");
        video.add("name", ref.course.get("courseName"));
        video.add("duration", ref.course.get("duration"));
        c.add("video", video);
        c.addProperty("questionNumber", ref.course.getAsJsonArray("questions").size());
        c.add("status", statusJson(u, ref));
        return c;
    }

    /** The user's state on the course; every question of it is listed, answered or not. */
    private JsonObject statusJson(ApiServer.User u, Ref ref) {
        Status s = status(u, ref.id());
        JsonObject r = new JsonObject();
        r.addProperty("attention", s.attention);
        JsonArray answers = new JsonArray();
        for (JsonElement q : ref.course.getAsJsonArray("questions")) {
            int id = q.getAsJsonObject().get("id").getAsInt();
            JsonObject a = s.answers.containsKey(id) ? s.answers.get(id).deepCopy() : new JsonObject();
            a.addProperty("questionId", id);
            answers.add(a);
        }
        r.add("questionAnswers", answers);
        r.addProperty("progressTime", s.progressTime);
        r.addProperty("progressPercent", s.progressPercent);
        r.addProperty("liked", s.liked);
        return r;
    }

    private JsonObject progress(ApiServer.User u, JsonObject b) {
        Ref ref = ref(b.get("courseId").getAsInt());
        Status s = status(u, ref.id());
        s.progressTime = b.get("progress").getAsInt();
        s.progressPercent = Math.max(s.progressPercent, Math.min(1.0, s.progressTime / ref.course.get("duration").getAsDouble()));
        watched(s);
        JsonObject r = new JsonObject();
        r.addProperty("courseId", ref.id());
        r.addProperty("progressTime", s.progressTime);
        r.addProperty("progressPercent", s.progressPercent);
        return r;
    }

    private static void watched(Status s) {
        s.inHistory = true;
        s.lastWatched = System.nanoTime();
    }

    /** Keeps the attention record the app sent, unless it holds no attention, and its mean. */
    private boolean saveReport(ApiServer.User u, JsonObject b) {
        Status s = status(u, ref(b.get("courseId").getAsInt()).id());
        JsonObject eeg = b.getAsJsonObject("eeg");
        JsonArray attention = eeg.getAsJsonArray("attentionData");
        if (attention.size() > 0) {
            double sum = 0;
            for (JsonElement a : attention) {
                sum += a.getAsDouble();
            }
            s.eeg = eeg;
            s.attention = sum / attention.size();
            watched(s);
        }
        return true;
    }

    /**
     * The courses the user finished, the share of the course's answered questions answered
     * right, the share of the other users with an attention record on it who did less well, and
     * the user's record.
     */
    private JsonObject report(ApiServer.User u, Ref ref) {
        Status s = status(u, ref.id());
        int finished = 0;
        for (Status other : statuses.get(u.id).values()) {
            finished += other.progressPercent >= 1 ? 1 : 0;
        }
        int right = 0;
        for (JsonObject a : s.answers.values()) {
            right += a.get("isCorrect").getAsInt();
        }
        int others = 0;
        int below = 0;
        for (Map.Entry<String, Map<Integer, Status>> e : statuses.entrySet()) {
            Status other = e.getValue().get(ref.id());
            if (!e.getKey().equals(u.id) && other != null && other.eeg != null) {
                others++;
                below += other.attention < s.attention ? 1 : 0;
            }
        }
        JsonObject r = new JsonObject();
        r.addProperty("numberCompleted", finished);
        r.addProperty("correctRate", s.answers.isEmpty() ? 0 : (double) right / s.answers.size());
        r.addProperty("rank", others == 0 ? 0 : (double) below / others);
        JsonObject eeg = s.eeg;
        if (eeg == null) {
            eeg = new JsonObject();
            eeg.addProperty("localId", "");
            for (String field : new String[] {"localCreated", "localUpdated", "startTimestamp", "endTimestamp"}) {
                eeg.addProperty(field, 0);
            }
            eeg.add("attentionData", new JsonArray());
            eeg.add("dataTimestamps", new JsonArray());
        }
        JsonObject report = new JsonObject();
        report.add("eeg", eeg);
        r.add("report", report);
        return r;
    }

    // ---- quiz

    private JsonArray questionLists(ApiServer.User u, JsonArray courseIds) {
        JsonArray r = new JsonArray();
        for (JsonElement id : courseIds) {
            JsonObject list = new JsonObject();
            list.add("questions", ref(id.getAsInt()).course.getAsJsonArray("questions"));
            r.add(list);
        }
        return r;
    }

    /** Each answer is the letter of an option (A first); whether it is right is read from the catalogue. */
    private boolean answer(ApiServer.User u, JsonArray answers) {
        for (JsonElement e : answers) {
            JsonObject b = e.getAsJsonObject();
            int id = b.get("questionId").getAsInt();
            Ref ref = questions.get(id);
            if (ref == null) {
                throw new ApiServer.ApiError(400, ApiServer.CODE_BAD_REQUEST, "No such question: " + id);
            }
            String option = ApiServer.str(b, "userAnswer");
            JsonArray options = null;
            for (JsonElement q : ref.course.getAsJsonArray("questions")) {
                if (q.getAsJsonObject().get("id").getAsInt() == id) {
                    options = q.getAsJsonObject().getAsJsonArray("answer");
                }
            }
            int index = option.length() == 1 ? option.charAt(0) - 'A' : -1;
            if (index < 0 || index >= options.size()) {
                throw new ApiServer.ApiError(400, ApiServer.CODE_BAD_REQUEST, "No option " + option + " in question " + id);
            }
            JsonObject a = new JsonObject();
            a.addProperty("userAnswer", option);
            a.addProperty("isCorrect", options.get(index).getAsJsonObject().get("correct").getAsBoolean() ? 1 : 0);
            status(u, ref.id()).answers.put(id, a);
        }
        return true;
    }

    // ---- history and likes

    /** The watch history (newest first) or the liked courses (latest like first). */
    private JsonArray records(ApiServer.User u, boolean liked) {
        List<Map.Entry<Integer, Status>> list = new ArrayList<>();
        statuses.computeIfAbsent(u.id, id -> new HashMap<>()).entrySet().stream()
            .filter(e -> liked ? e.getValue().liked : e.getValue().inHistory)
            .sorted(Comparator.comparingLong(e -> -(liked ? e.getValue().likedAt : e.getValue().lastWatched)))
            .forEach(list::add);
        JsonArray r = new JsonArray();
        for (Map.Entry<Integer, Status> e : list) {
            JsonObject record = new JsonObject();
            JsonObject course = unitCourse(u, courses.get(e.getKey()));
            record.add("course", course);
            record.add("status", course.get("status"));
            r.add(record);
        }
        return r;
    }

    /** Likes, unlikes or drops from the history each course of a comma-separated list. */
    private JsonObject mark(ApiServer.User u, String path, String ids) {
        List<Integer> list = new ArrayList<>();
        for (String id : (ids == null ? "" : ids).split(",")) {
            if (!id.isEmpty()) {
                list.add(ref(Integer.parseInt(id.trim())).id());
            }
        }
        for (int id : list) {
            Status s = status(u, id);
            if (path.endsWith("history")) {
                s.inHistory = false;
            } else {
                s.liked = path.endsWith("/like");
                s.likedAt = System.nanoTime();
            }
        }
        return success();
    }

    private static JsonObject success() {
        JsonObject r = new JsonObject();
        r.addProperty("message", "Success");
        return r;
    }

    // ---- lectures and classes

    private JsonArray news(ApiServer.User u) {
        JsonArray r = new JsonArray();
        for (JsonElement n : data().getAsJsonArray("news")) {
            JsonObject banner = new JsonObject();
            banner.addProperty("banner", server.baseUrl() + n.getAsJsonObject().get("banner").getAsString());
            banner.add("url", n.getAsJsonObject().get("lecture"));
            r.add(banner);
        }
        return r;
    }

    /** A lecture or class as Lecture and CourseInfo read it; its pictures are made from its id. */
    private JsonObject lecture(JsonObject l) {
        JsonObject r = l.deepCopy();
        String id = l.get("id").getAsString();
        r.addProperty("video", l.get("video").isJsonNull() ? "" : server.baseUrl() + l.get("video").getAsString());
        r.add("videoTime", l.get("videoDuration"));
        r.addProperty("banner", server.baseUrl() + "bhsf/img/lecture-" + id + ".png");
        r.addProperty("sharePic", server.baseUrl() + "bhsf/img/share-" + id + ".png");
        for (String field : new String[] {"speakerAvatar", "speakerAvatarIntro", "speakerAvatarLike"}) {
            r.addProperty(field, server.baseUrl() + "bhsf/img/speaker-" + id + ".png");
        }
        r.addProperty("isLiked", false);
        r.addProperty("likeNum", "0");
        return r;
    }

    /** Lectures with a recording are past; the others are still to come. */
    private JsonObject familyLectures(ApiServer.User u) {
        JsonObject r = new JsonObject();
        r.add("active", new JsonArray());
        r.add("past", new JsonArray());
        for (JsonElement l : data().getAsJsonArray("lectures")) {
            r.getAsJsonArray(l.getAsJsonObject().get("video").isJsonNull() ? "active" : "past").add(lecture(l.getAsJsonObject()));
        }
        return r;
    }

    /** Category 1: the past family lectures; 2: the excellent classes; one page of them. */
    private JsonObject lectureList(ApiServer.User u, Call call) {
        int category = Integer.parseInt(call.query("category"));
        List<JsonObject> all = new ArrayList<>();
        if (category == 1 || category == 2) {
            for (JsonElement l : data().getAsJsonArray(category == 1 ? "lectures" : "classes")) {
                if (!l.getAsJsonObject().get("video").isJsonNull()) {
                    all.add(lecture(l.getAsJsonObject()));
                }
            }
        }
        return page(all, Integer.parseInt(call.query("pageNo")), Integer.parseInt(call.query("pageSize")));
    }

    /** The page of one family lecture, for the signed-in user of the token it is opened with. */
    private Raw lecturePage(Call call) {
        server.user("Bearer " + call.query("token"));
        JsonObject lecture = null;
        for (JsonElement l : data().getAsJsonArray("lectures")) {
            if (l.getAsJsonObject().get("id").getAsString().equals(call.query("id"))) {
                lecture = l.getAsJsonObject();
            }
        }
        if (lecture == null) {
            throw new ApiServer.ApiError(404, ApiServer.CODE_NOT_FOUND, "No such lecture: " + call.query("id"));
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + lecture.get("title").getAsString()
            + "</title></head><body><h1>" + lecture.get("title").getAsString() + "</h1><p>" + lecture.get("speakerName").getAsString()
            + ", " + lecture.get("speakerTitle").getAsString() + "</p><p>" + lecture.get("intro").getAsString() + "</p></body></html>";
        return new Raw("text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---- media

    /** Playlists and segments of the videos (course videos need a live token), and the images. */
    private Raw media(Call call) {
        String path = call.path.substring(1);
        if (path.startsWith("bhsf/img/") && path.endsWith(".png")) {
            return new Raw("image/png", png(path));
        }
        String query = "";
        if (path.startsWith("bhsf/videos/")) {
            String token = call.query("MtsHlsUriToken");
            Long until = token == null ? null : videoTokens.get(token);
            if (until == null || until < System.currentTimeMillis()) {
                throw new ApiServer.ApiError(403, CODE_BAD_VIDEO_TOKEN, "The video token is not valid");
            }
            query = "?MtsHlsUriToken=" + token;
        }
        Matcher segment = SEGMENT.matcher(path);
        if (segment.matches() && videos.containsKey(segment.group(1))) {
            byte[] packets = new byte[188 * 4];
            Arrays.fill(packets, (byte) 0xFF);
            for (int i = 0; i < packets.length; i += 188) {
                packets[i] = 0x47;
                packets[i + 1] = 0x1F;
                packets[i + 3] = 0x10;
            }
            return new Raw("video/mp2t", packets);
        }
        String stem = path.replace(".m3u8", "");
        Integer seconds = videos.get(stem);
        if (seconds == null || !path.endsWith(".m3u8")) {
            return null;
        }
        String name = stem.substring(stem.lastIndexOf('/') + 1);
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int i = 0; i * 10 < seconds; i++) {
            m3u8.append("#EXTINF:").append(Math.min(10, seconds - i * 10)).append(".0,\n")
                .append(name).append('-').append(i).append(".ts").append(query).append('\n');
        }
        m3u8.append("#EXT-X-ENDLIST\n");
        return new Raw("application/vnd.apple.mpegurl", m3u8.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A 160x90 picture of one colour, taken from its name. */
    private static byte[] png(String name) {
        return png(160, 90, new java.awt.Color(java.awt.Color.HSBtoRGB((name.hashCode() & 0xFF) / 255f, 0.35f, 0.9f)));
    }
}
