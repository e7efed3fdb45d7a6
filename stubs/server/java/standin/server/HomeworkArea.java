package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in API server: homework summaries, leaderboards with likes, the clock-in trace and the
 * history list, all computed from the homework records the app uploaded (ApiServer.User.records
 * with homework set); the themes of the live session and their zips (one image each, drawn in the
 * theme's colour); the live rooms that sessions post their attention to. Themes and rooms are the
 * catalogue's "homework" section. Days are UTC days, as the records keep them.
 */
final class HomeworkArea extends Area {
    private static final Pattern LEADERBOARD = Pattern.compile("/homework/v1/leaderboard/([^/]+)/(\\d+)");
    private static final Pattern LIKE = Pattern.compile("/homework/v1/leaderboard/([^/]+)/([^/]+)/like");
    private static final Pattern THEMES = Pattern.compile("/app/theme/list/(\\d+)/(\\d+)");
    private static final Pattern THEME_FILE = Pattern.compile("/app/theme/file/([\\w-]+)\\.zip");

    /** Likes by day and period: for each user liked, the ids of the users who liked them. */
    private final Map<String, Map<String, Set<String>>> likes = new HashMap<>();
    /** Live rooms by name: each user's latest attention posted there. */
    private final Map<String, Map<String, Double>> roomFocus = new HashMap<>();

    HomeworkArea(ApiServer server) {
        super(server);
    }

    @Override
    Object route(Call call) {
        Matcher m;
        if (call.is("GET", "/homework/v1/record/summary")) {
            return summary(call.user());
        }
        if (call.is("GET", "/homework/v1/record/trace")) {
            return trace(call.user(), Long.parseLong(call.query("startTime")), Long.parseLong(call.query("endTime")));
        }
        if (call.is("GET", "/homework/v1/record/list")) {
            return list(call);
        }
        if (call.method.equals("GET") && (m = LEADERBOARD.matcher(call.path)).matches()) {
            return leaderboard(call.user(), m.group(1));
        }
        if (call.method.equals("PUT") && (m = LIKE.matcher(call.path)).matches()) {
            ApiServer.User elector = server.users.get(m.group(2));
            if (elector == null) {
                throw new ApiServer.ApiError(404, ApiServer.CODE_NOT_FOUND, "No such user");
            }
            return likes(m.group(1)).computeIfAbsent(elector.id, id -> new HashSet<>()).add(call.user().id);
        }
        if (call.method.equals("GET") && (m = THEMES.matcher(call.path)).matches()) {
            call.user();
            return page(themes(), Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
        }
        if (call.method.equals("GET") && (m = THEME_FILE.matcher(call.path)).matches()) {
            return themeZip(m.group(1));
        }
        if (call.is("GET", "/liveroom/list")) {
            call.user();
            return rooms(call.query("name"));
        }
        if (call.is("POST", "/liveroom/focus")) {
            ApiServer.User u = call.user();
            JsonObject b = call.json();
            String name = ApiServer.str(b, "roomName");
            if (room(name) == null) {
                throw new ApiServer.ApiError(404, ApiServer.CODE_NOT_FOUND, "No such live room");
            }
            roomFocus.computeIfAbsent(name, n -> new LinkedHashMap<>()).put(u.id, b.get("focus").getAsDouble());
            return true;
        }
        return null;
    }

    // ---- records

    private static LocalDate today() {
        return LocalDate.now(ZoneOffset.UTC);
    }

    private static List<ApiServer.Record> homework(ApiServer.User u) {
        return u.records.stream().filter(r -> r.homework).collect(Collectors.toList());
    }

    /** The planned length of the homework, in seconds, as the app sent it. */
    private static int duration(ApiServer.Record r) {
        return ApiServer.intOr(r.body, "originDuration", 0);
    }

    private static int award(ApiServer.Record r) {
        return ApiServer.intOr(r.body, "award", 0);
    }

    /**
     * Whether the user did homework today, and the run of consecutive days with homework up to
     * today (or up to yesterday while today has none yet).
     */
    private JsonObject summary(ApiServer.User u) {
        Set<LocalDate> days = homework(u).stream().map(r -> r.day).collect(Collectors.toSet());
        boolean today = days.contains(today());
        int streak = 0;
        for (LocalDate d = today ? today() : today().minusDays(1); days.contains(d); d = d.minusDays(1)) {
            streak++;
        }
        JsonObject r = new JsonObject();
        r.addProperty("completedToday", today);
        r.addProperty("consequentDays", streak);
        return r;
    }

    /** One entry per day with homework between start and end (ms): its first time, coins and seconds. */
    private JsonArray trace(ApiServer.User u, long start, long end) {
        TreeMap<LocalDate, List<ApiServer.Record>> days = homework(u).stream()
            .filter(r -> r.time >= start && r.time <= end)
            .collect(Collectors.groupingBy(r -> r.day, TreeMap::new, Collectors.toList()));
        JsonArray out = new JsonArray();
        days.values().forEach(records -> {
            JsonObject o = new JsonObject();
            o.addProperty("createdAt", records.get(0).time);
            o.addProperty("award", records.stream().mapToInt(HomeworkArea::award).sum());
            o.addProperty("duration", records.stream().mapToInt(HomeworkArea::duration).sum());
            out.add(o);
        });
        return out;
    }

    /**
     * The homework between startTime and endTime, of one subject if given, sorted by sortType
     * (0 newest first, 1 oldest first, 2 highest attention first, 3 lowest first), one page of it;
     * extra sums up every record that matched.
     */
    private JsonObject list(Call call) {
        long start = Long.parseLong(call.query("startTime"));
        long end = Long.parseLong(call.query("endTime"));
        String subject = call.query("subject");
        List<ApiServer.Record> records = homework(call.user()).stream()
            .filter(r -> r.time >= start && r.time <= end)
            .filter(r -> subject == null || subject.equals(r.body.get("subject").getAsString()))
            .collect(Collectors.toList());
        Comparator<ApiServer.Record> byTime = Comparator.comparingLong(r -> r.time);
        Comparator<ApiServer.Record> byAttention = Comparator.comparingDouble(r -> r.avgAttention);
        int sortType = Integer.parseInt(call.query("sortType"));
        records.sort(sortType == 1 ? byTime : sortType == 2 ? byAttention.reversed() : sortType == 3 ? byAttention : byTime.reversed());
        JsonArray items = new JsonArray();
        for (ApiServer.Record r : records) {
            JsonObject o = new JsonObject();
            o.add("subject", r.body.get("subject"));
            o.add("content", r.body.get("content"));
            o.addProperty("originDuration", duration(r));
            o.addProperty("createdAt", r.time);
            o.addProperty("attention", r.avgAttention);
            // the record's own report (/report/{id})
            o.addProperty("reportId", r.id);
            items.add(o);
        }
        JsonObject extra = new JsonObject();
        extra.addProperty("completedNum", records.size());
        extra.addProperty("totalDuration", records.stream().mapToInt(HomeworkArea::duration).sum());
        extra.addProperty("avgAttention", records.stream().mapToDouble(r -> r.avgAttention).average().orElse(0));
        JsonObject r = page(items, Integer.parseInt(call.query("pageNo")), Integer.parseInt(call.query("pageSize")));
        r.add("extra", extra);
        return r;
    }

    // ---- leaderboard

    private Map<String, Set<String>> likes(String period) {
        return likes.computeIfAbsent(today() + "/" + period, k -> new HashMap<>());
    }

    /**
     * Today's board: every user with homework today, by the seconds of homework done today, most
     * first, with the likes they got today and whether the signed-in user gave one. The app asks
     * for today only. The stand-in knows no one's province, so the province board (area 1) is the
     * whole board and no province or city is named.
     */
    private JsonObject leaderboard(ApiServer.User me, String period) {
        Map<String, Set<String>> likes = likes(period);
        List<JsonObject> rows = new ArrayList<>();
        for (ApiServer.User u : server.users.values()) {
            int seconds = homework(u).stream().filter(r -> r.day.equals(today())).mapToInt(HomeworkArea::duration).sum();
            if (homework(u).stream().anyMatch(r -> r.day.equals(today()))) {
                Set<String> liked = likes.getOrDefault(u.id, Set.of());
                JsonObject o = new JsonObject();
                o.addProperty("userId", u.id);
                o.addProperty("avatar", u.avatar);
                o.addProperty("username", u.nickname);
                o.addProperty("totalDuration", seconds);
                o.addProperty("totalLike", liked.size());
                o.addProperty("liked", liked.contains(me.id));
                rows.add(o);
            }
        }
        rows.sort(Comparator.comparingInt((JsonObject o) -> o.get("totalDuration").getAsInt()).reversed());
        JsonObject mine = new JsonObject();
        mine.addProperty("userId", me.id);
        mine.addProperty("rank", 0);
        mine.addProperty("totalDuration", 0);
        mine.addProperty("totalLike", likes.getOrDefault(me.id, Set.of()).size());
        mine.addProperty("liked", likes.getOrDefault(me.id, Set.of()).contains(me.id));
        JsonArray list = new JsonArray();
        for (JsonObject o : rows) {
            list.add(o);
            if (o.get("userId").getAsString().equals(me.id)) {
                mine.addProperty("rank", list.size());
                mine.add("totalDuration", o.get("totalDuration"));
            }
        }
        JsonObject r = new JsonObject();
        r.add("list", list);
        r.add("mine", mine);
        return r;
    }

    // ---- themes

    private JsonObject catalogue() {
        return server.catalogue.getAsJsonObject("homework");
    }

    /** The catalogue's themes, each with the address of its zip; a theme that costs coins stays locked. */
    private JsonArray themes() {
        JsonArray out = new JsonArray();
        for (JsonElement e : catalogue().getAsJsonArray("themes")) {
            JsonObject t = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            for (String name : new String[] {"id", "price", "name", "code", "intro"}) {
                o.add(name, t.get(name));
            }
            o.addProperty("file", server.baseUrl() + "app/theme/file/" + t.get("code").getAsString() + ".zip");
            o.addProperty("unlocked", t.get("price").getAsInt() == 0);
            out.add(o);
        }
        return out;
    }

    /** The theme's zip: one portrait image in the theme's colour. */
    private Raw themeZip(String code) {
        for (JsonElement e : catalogue().getAsJsonArray("themes")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("code").getAsString().equals(code)) {
                try {
                    byte[] png = png(90, 160, Color.decode(t.get("color").getAsString()));
                    ByteArrayOutputStream zip = new ByteArrayOutputStream();
                    try (ZipOutputStream out = new ZipOutputStream(zip)) {
                        out.putNextEntry(new ZipEntry(code + ".png"));
                        out.write(png);
                        out.closeEntry();
                    }
                    return new Raw("application/zip", zip.toByteArray());
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            }
        }
        throw new ApiServer.ApiError(404, ApiServer.CODE_NOT_FOUND, "No such theme");
    }

    // ---- live rooms

    private JsonObject room(String name) {
        for (JsonElement e : catalogue().getAsJsonArray("liveRooms")) {
            if (e.getAsJsonObject().get("name").getAsString().equalsIgnoreCase(name)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The room of that name (none for another name), with how many users posted there and their mean attention. */
    private JsonArray rooms(String keyword) {
        JsonArray out = new JsonArray();
        JsonObject room = keyword == null ? null : room(keyword);
        if (room != null) {
            Map<String, Double> focus = roomFocus.getOrDefault(room.get("name").getAsString(), Map.of());
            JsonObject o = room.deepCopy();
            o.addProperty("members", focus.size());
            o.addProperty("focus", focus.values().stream().mapToDouble(Double::doubleValue).average().orElse(0));
            out.add(o);
        }
        return out;
    }
}
