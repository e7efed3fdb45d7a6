package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in API server: the planet (PlanApi): the mainlands and their elements from the catalogue,
 * energy charged from the user's training records, element unlocks paid with that energy, the
 * career with its achievements, and the placeholder images and animations the planet loads, which
 * it serves itself under planet/assets/.
 */
final class PlanetArea extends Area {
    static final int CODE_LOW_ENERGY = 10030001;
    static final int CODE_ALL_UNLOCKED = 10030002;

    /** One element unlocked (a further copy of it placed on its land), what it cost and when. */
    static final class Unlock {
        JsonObject land;
        JsonObject element;
        int cost;
        long time;
    }

    /** Per user id: the training records already charged into energy, and the unlocks in order. */
    private final Map<String, Set<Integer>> charged = new HashMap<>();
    private final Map<String, List<Unlock>> unlocks = new HashMap<>();

    PlanetArea(ApiServer server) {
        super(server);
    }

    @Override
    Object route(Call call) {
        if (call.method.equals("GET") && call.path.startsWith("/planet/assets/")) {
            return asset(call.path.substring("/planet/assets/".length()));
        }
        switch (call.method + " " + call.path) {
            case "GET /planet/mainlands":
                call.user();
                return mainlands();
            case "GET /planet/unlock/progress":
                return progress(call.user());
            case "GET /planet/career":
                return career(call.user());
            case "POST /planet/energy/charge":
                return charge(call.user());
            case "POST /planet/element/unlock":
                return unlock(call.user());
            default:
                return null;
        }
    }

    private JsonArray lands() {
        return server.catalogue.getAsJsonObject("planet").getAsJsonArray("mainlands");
    }

    private String url(String asset) {
        return server.baseUrl() + "planet/assets/" + asset;
    }

    private static JsonArray coordinates(JsonArray at) {
        JsonObject c = new JsonObject();
        c.add("x", at.get(0));
        c.add("y", at.get(1));
        c.add("width", at.get(2));
        c.add("height", at.get(3));
        JsonArray r = new JsonArray();
        r.add(c);
        return r;
    }

    /** Each land: unlocked it shows its adornment, locked its cover, both where its "at" puts it. */
    private JsonArray mainlands() {
        JsonArray r = new JsonArray();
        for (JsonElement e : lands()) {
            JsonObject land = e.getAsJsonObject();
            JsonObject res = new JsonObject();
            for (String key : new String[] {"id", "name", "intro", "maxUnlockEnergy"}) {
                res.add(key, land.get(key));
            }
            res.addProperty("needUnlock", true);
            for (String kind : new String[] {"adornment", "cover"}) {
                JsonObject image = new JsonObject();
                image.addProperty("image", url(kind + "-" + land.get("id").getAsInt() + ".png"));
                image.add("coordinateAttr", coordinates(land.getAsJsonArray("at")));
                res.add(kind, image);
            }
            r.add(res);
        }
        return r;
    }

    private List<Unlock> unlocksOf(ApiServer.User u) {
        return unlocks.computeIfAbsent(u.id, id -> new ArrayList<>());
    }

    /** A training record gives its average attention for every ten minutes of its duration (in seconds). */
    private static int energyOf(ApiServer.Record r) {
        return (int) Math.round(r.avgAttention * ApiServer.intOr(r.body, "duration", 0) / 600);
    }

    /** The energy of the charged training records, less what the unlocks spent. */
    private int energy(ApiServer.User u) {
        Set<Integer> ids = charged.getOrDefault(u.id, new HashSet<>());
        int energy = 0;
        for (ApiServer.Record r : u.records) {
            energy += ids.contains(r.id) ? energyOf(r) : 0;
        }
        for (Unlock unlock : unlocksOf(u)) {
            energy -= unlock.cost;
        }
        return energy;
    }

    /** Charges the training records not charged yet; the energy they gave. */
    private int charge(ApiServer.User u) {
        Set<Integer> ids = charged.computeIfAbsent(u.id, id -> new HashSet<>());
        int gained = 0;
        for (ApiServer.Record r : u.records) {
            if (!r.homework && ids.add(r.id)) {
                gained += energyOf(r);
            }
        }
        return gained;
    }

    /** How many copies of each element (by id) the user has placed. */
    private Map<Integer, Integer> placed(ApiServer.User u) {
        Map<Integer, Integer> r = new HashMap<>();
        for (Unlock unlock : unlocksOf(u)) {
            r.merge(unlock.element.get("id").getAsInt(), 1, Integer::sum);
        }
        return r;
    }

    /** The first element of the land, in catalogue order, with a spot left, or null once the land is whole. */
    private static JsonObject nextElement(JsonObject land, Map<Integer, Integer> placed) {
        for (JsonElement e : land.getAsJsonArray("elements")) {
            JsonObject element = e.getAsJsonObject();
            if (placed.getOrDefault(element.get("id").getAsInt(), 0) < element.getAsJsonArray("spots").size()) {
                return element;
            }
        }
        return null;
    }

    /** The first land, in catalogue order, that is not whole yet; the last land once all are. */
    private JsonObject currentLand(Map<Integer, Integer> placed) {
        JsonObject land = null;
        for (JsonElement e : lands()) {
            land = e.getAsJsonObject();
            if (nextElement(land, placed) != null) {
                return land;
            }
        }
        return land;
    }

    /** An element as the app reads it (UnLockLandElement), number being the copies placed. */
    private JsonObject element(JsonObject land, JsonObject element, int number) {
        int id = element.get("id").getAsInt();
        JsonObject r = new JsonObject();
        r.add("landId", land.get("id"));
        r.addProperty("elementId", id);
        r.add("name", element.get("name"));
        r.add("intro", element.get("intro"));
        r.addProperty("image", url("element-" + id + ".png"));
        r.addProperty("introImage", url("intro-" + id + ".png"));
        r.addProperty("number", number);
        r.add("costEnergy", land.get("maxUnlockEnergy"));
        r.add("category", element.get("category"));
        if (element.get("category").getAsInt() == 2) {
            JsonObject action = new JsonObject();
            action.addProperty("data", url("action-" + id + ".json"));
            action.add("loop", server.gson.toJsonTree(new int[] {0, 59}));
            action.add("grow", server.gson.toJsonTree(new int[] {0, 29}));
            r.add("action", action);
        }
        JsonArray spots = new JsonArray();
        for (JsonElement spot : element.getAsJsonArray("spots")) {
            spots.addAll(coordinates(spot.getAsJsonArray()));
        }
        r.add("coordinateAttr", spots);
        return r;
    }

    private JsonObject progress(ApiServer.User u) {
        Map<Integer, Integer> placed = placed(u);
        JsonArray lands = new JsonArray();
        for (JsonElement e : lands()) {
            JsonObject land = e.getAsJsonObject();
            JsonArray elements = new JsonArray();
            for (JsonElement el : land.getAsJsonArray("elements")) {
                int number = placed.getOrDefault(el.getAsJsonObject().get("id").getAsInt(), 0);
                if (number > 0) {
                    elements.add(element(land, el.getAsJsonObject(), number));
                }
            }
            if (elements.size() > 0) {
                JsonObject unlocked = new JsonObject();
                unlocked.add("landId", land.get("id"));
                unlocked.add("elements", elements);
                lands.add(unlocked);
            }
        }
        JsonObject r = new JsonObject();
        r.add("currentLand", currentLand(placed).get("id"));
        r.add("lands", lands);
        r.addProperty("energy", energy(u));
        return r;
    }

    /** Places the next element of the current land, paid with its land's maxUnlockEnergy. */
    private JsonObject unlock(ApiServer.User u) {
        Map<Integer, Integer> placed = placed(u);
        JsonObject land = currentLand(placed);
        JsonObject element = nextElement(land, placed);
        if (element == null) {
            throw new ApiServer.ApiError(409, CODE_ALL_UNLOCKED, "Every element of the planet is unlocked");
        }
        int cost = land.get("maxUnlockEnergy").getAsInt();
        if (energy(u) < cost) {
            throw new ApiServer.ApiError(400, CODE_LOW_ENERGY, "Not enough energy: " + cost + " needed");
        }
        Unlock unlock = new Unlock();
        unlock.land = land;
        unlock.element = element;
        unlock.cost = cost;
        unlock.time = System.currentTimeMillis();
        unlocksOf(u).add(unlock);
        return element(land, element, placed.getOrDefault(element.get("id").getAsInt(), 0) + 1);
    }

    /**
     * The days with charged training, the energy spent, and an event for each achievement of the
     * catalogue at the unlock that reached it, newest first.
     */
    private JsonObject career(ApiServer.User u) {
        Set<Integer> ids = charged.getOrDefault(u.id, new HashSet<>());
        JsonObject reached = new JsonObject();
        Map<JsonObject, Long> events = new LinkedHashMap<>();
        Set<Integer> lands = new HashSet<>();
        int spent = 0;
        int count = 0;
        for (Unlock unlock : unlocksOf(u)) {
            spent += unlock.cost;
            count++;
            lands.add(unlock.land.get("id").getAsInt());
            reached.addProperty("elements", count);
            reached.addProperty("energy", spent);
            reached.addProperty("lands", lands.size());
            for (JsonElement e : server.catalogue.getAsJsonObject("planet").getAsJsonArray("achievements")) {
                JsonObject a = e.getAsJsonObject();
                String measure = a.has("elements") ? "elements" : a.has("energy") ? "energy" : "lands";
                if (!events.containsKey(a) && reached.get(measure).getAsInt() >= a.get(measure).getAsInt()) {
                    events.put(a, unlock.time);
                }
            }
        }
        JsonArray list = new JsonArray();
        events.entrySet().stream().sorted((a, b) -> Long.compare(b.getValue(), a.getValue())).forEach(entry -> {
            JsonObject event = new JsonObject();
            event.add("event", entry.getKey().get("event"));
            event.addProperty("eventTime", entry.getValue());
            list.add(event);
        });
        JsonObject r = new JsonObject();
        r.add("events", list);
        r.addProperty("days", u.records.stream().filter(rec -> ids.contains(rec.id)).map(rec -> rec.day).distinct().count());
        r.addProperty("costEnergy", spent);
        return r;
    }

    /**
     * The placeholder art: a PNG of one solid colour (grey for the covers of locked lands, a hue of
     * its own for each other name), or for an action a Lottie animation of one solid square.
     */
    private static Raw asset(String name) {
        Color colour = name.startsWith("cover-") ? Color.GRAY
            : Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f);
        if (name.endsWith(".json")) {
            String hex = String.format("#%06x", colour.getRGB() & 0xffffff);
            String lottie = "{\"v\":\"5.5.7\",\"fr\":30,\"ip\":0,\"op\":60,\"w\":100,\"h\":100,\"layers\":[{\"ind\":1,\"ty\":1,"
                + "\"sw\":100,\"sh\":100,\"sc\":\"" + hex + "\",\"ip\":0,\"op\":60,\"st\":0,\"ks\":{}}]}";
            return new Raw("application/json", lottie.getBytes(StandardCharsets.UTF_8));
        }
        return new Raw("image/png", png(16, 16, colour));
    }
}
