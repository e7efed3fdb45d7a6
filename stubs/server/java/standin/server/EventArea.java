package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in API server: invite codes, the 7-day experience event, web pages and analytics.
 *
 * <p>A valid activation code (catalogue "events") starts the user's experience on that day. Its
 * stage is 0 until the user trains, then 3 plus the number of days of the experience on which the
 * user has a record (10 once all seven are done): stage - 3 is the last reward position reached.
 * The award is the sum of the rewards of the positions reached. Before stage 10 the event runs out
 * when its days are over; at stage 10 the award lapses claimDays later. Both count as expired.
 */
final class EventArea extends Area {
    static final int CODE_BAD_INVITE = 70010001;
    static final int CODE_ALREADY_ACTIVE = 70010002;
    static final int CODE_NOT_ACTIVE = 70010003;

    /** Each user's activation code and the day it was entered. */
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, LocalDate> started = new HashMap<>();
    /** The analytics events each user's app uploaded, oldest first. */
    private final Map<String, List<JsonObject>> tracked = new HashMap<>();

    EventArea(ApiServer server) {
        super(server);
    }

    private JsonObject events() {
        return server.catalogue.getAsJsonObject("events");
    }

    @Override
    Object route(Call call) {
        if (call.is("POST", "/event/active")) {
            return activate(call.user(), ApiServer.str(call.json(), "activeCode"));
        }
        if (call.is("GET", "/event/7-dayTry")) {
            return dateEvent(call.user());
        }
        if (call.is("GET", "/track/data/upload")) {
            return track(call);
        }
        if (call.method.equals("GET") && call.path.startsWith("/dist/")) {
            JsonObject page = events().getAsJsonObject("pages").getAsJsonObject(call.path.substring("/dist/".length()));
            return page == null ? null : new Raw("text/html;charset=UTF-8", html(page).getBytes(StandardCharsets.UTF_8));
        }
        return null;
    }

    private boolean activate(ApiServer.User u, String code) {
        boolean known = false;
        for (JsonElement c : events().getAsJsonArray("activationCodes")) {
            known |= c.getAsString().equals(code);
        }
        if (!known) {
            throw new ApiServer.ApiError(400, CODE_BAD_INVITE, "This invitation code does not exist");
        }
        if (codes.containsKey(u.id)) {
            throw new ApiServer.ApiError(409, CODE_ALREADY_ACTIVE, "Your account has already joined the 7-day experience");
        }
        codes.put(u.id, code);
        started.put(u.id, LocalDate.now(ZoneOffset.UTC));
        return true;
    }

    private JsonObject dateEvent(ApiServer.User u) {
        LocalDate start = started.get(u.id);
        if (start == null) {
            throw new ApiServer.ApiError(500, CODE_NOT_ACTIVE, "You have not joined the 7-day experience");
        }
        LocalDate end = start.plusDays(events().get("experienceDays").getAsInt());
        long days = u.records.stream().map(r -> r.day).filter(d -> !d.isBefore(start) && d.isBefore(end)).distinct().count();
        int stage = days == 0 ? 0 : (int) Math.min(10, 3 + days);
        LocalDate until = stage == 10 ? end.plusDays(events().get("claimDays").getAsInt()) : end;
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        JsonArray awards = events().getAsJsonArray("awards");
        int award = 0;
        for (int position = 0; position <= stage - 3; position++) {
            award += awards.get(position).getAsInt();
        }
        JsonObject r = new JsonObject();
        r.addProperty("stage", stage);
        r.addProperty("expired", !today.isBefore(until));
        r.addProperty("countDownDay", String.valueOf(Math.max(0, ChronoUnit.DAYS.between(today, until))));
        r.addProperty("award", award);
        r.addProperty("activeCode", codes.get(u.id));
        return r;
    }

    private boolean track(Call call) {
        String key = call.query("k");
        if (key == null || key.isEmpty()) {
            throw new ApiServer.ApiError(400, ApiServer.CODE_BAD_REQUEST, "k is missing");
        }
        JsonObject event = new JsonObject();
        for (String name : new String[] {"k", "t", "ch", "sr", "c", "u", "s"}) {
            event.addProperty(name, call.query(name));
        }
        tracked.computeIfAbsent(String.valueOf(call.query("u")), u -> new ArrayList<>()).add(event);
        return true;
    }

    /** The keys of the events the app of user id uploaded, oldest first. */
    List<String> trackedKeys(String id) {
        List<String> keys = new ArrayList<>();
        tracked.getOrDefault(id, new ArrayList<>()).forEach(e -> keys.add(e.get("k").getAsString()));
        return keys;
    }

    /** Moves the start of the user's experience days into the past. */
    void backdate(String id, int days) {
        started.computeIfPresent(id, (u, day) -> day.minusDays(days));
    }

    /**
     * A page of the catalogue: its title, text and buttons, each calling the app through the
     * DSBridge object _dsbridge (a startLocalWeb address is relative to the page). A page with
     * status shows the user's event, read with the token that getUserToken gives.
     */
    private String html(JsonObject page) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"><title>")
            .append(page.get("title").getAsString()).append("</title><script>\n"
                + "function bridge(name, arg) {\n"
                + "  if (name == 'startLocalWeb') arg = new URL(arg, location.href).href;\n"
                + "  return JSON.parse(_dsbridge.call(name, JSON.stringify({data: arg}))).data;\n"
                + "}\n</script></head><body><h1>")
            .append(page.get("title").getAsString()).append("</h1><p>").append(page.get("text").getAsString()).append("</p>");
        if (page.get("status").getAsBoolean()) {
            b.append("<p id=\"status\"></p><script>\n"
                + "var x = new XMLHttpRequest();\n"
                + "x.open('GET', new URL('/event/7-dayTry', location.href).href);\n"
                + "x.setRequestHeader('Authorization', bridge('getUserToken', ''));\n"
                + "x.onload = function () {\n"
                + "  var e = JSON.parse(x.responseText);\n"
                + "  document.getElementById('status').textContent = x.status != 200 ? e.message : e.expired\n"
                + "    ? 'Your experience has ended.' : 'Chests opened: ' + Math.max(0, e.stage - 2) + ' of 8, award '\n"
                + "    + e.award + ', days left: ' + e.countDownDay;\n"
                + "};\nx.send();\n</script>");
        }
        for (JsonElement e : page.getAsJsonArray("buttons")) {
            JsonObject button = e.getAsJsonObject();
            b.append("<p><button onclick='bridge(\"").append(button.get("call").getAsString()).append("\", ")
                .append(server.gson.toJson(button.get("arg"))).append(")'>")
                .append(button.get("label").getAsString()).append("</button></p>");
        }
        return b.append("</body></html>").toString();
    }
}
