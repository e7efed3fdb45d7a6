/*
 * Serves a coin-paid mall from the catalogue's "mall" section: the constructor seeds stock per
 * sku, and route splits the path into segments, answering the rules page, regions and banner
 * images before call.user() is reached, and calling call.user() for goods, order, consignee and
 * mall/activity paths. Match times are catalogue day offsets added to the UTC midnight at
 * construction, so status and open follow the wall clock. confirm runs its checks in order (sku,
 * matching open phase, one item per phase, already exchanged, address for non-virtual goods,
 * stock, coins) before taking coins and stock and appending the order; list creates each user's
 * list on first use.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.awt.Color;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in API server: the mall (GoodsApi): goods, categories, the match with its phases, stock,
 * orders paid with the user's coins, delivery addresses and the exchange history. Goods, the match
 * and the regions come from the "mall" part of catalogue.json; stock, orders and addresses are kept
 * here. Match days count from the day the server started.
 */
final class MallArea extends Area {
    private final JsonObject mall;
    private final long day0 = LocalDate.now(ZoneOffset.UTC).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
    /** Stock left per sku id. */
    private final Map<Integer, Integer> stock = new HashMap<>();
    /** Orders and addresses per user id, oldest first. */
    private final Map<String, List<JsonObject>> orders = new HashMap<>();
    private final Map<String, List<JsonObject>> addresses = new HashMap<>();
    private int nextOrder = 1;
    private int nextAddress = 1;

    MallArea(ApiServer server) {
        super(server);
        mall = server.catalogue.getAsJsonObject("mall");
        for (JsonElement g : mall.getAsJsonArray("goods")) {
            for (JsonElement sku : g.getAsJsonObject().getAsJsonArray("skuList")) {
                stock.put(id(sku), sku.getAsJsonObject().get("stock").getAsInt());
            }
        }
    }

    @Override
    Object route(Call call) {
        String[] p = call.path.substring(1).split("/");
        if (call.is("GET", "/dist/description/mall/index.html")) {
            StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Mall rules</title></head><body><h1>Mall rules</h1>");
            mall.getAsJsonArray("rules").forEach(rule -> html.append("<p>").append(rule.getAsString()).append("</p>"));
            return new Raw("text/html;charset=UTF-8", html.append("</body></html>").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        if (call.is("GET", "/region/list")) {
            return mall.get("regions");
        }
        if (call.method.equals("GET") && p.length == 3 && p[0].equals("mall") && p[1].equals("banner")) {
            return banner(goods(Integer.parseInt(p[2].replace(".png", ""))));
        }
        boolean mine = p[0].equals("goods") || p[0].equals("order") || p[0].equals("consignee")
            || (p[0].equals("mall") && p.length > 1 && p[1].equals("activity"));
        if (!mine) {
            return null;
        }
        ApiServer.User u = call.user();
        if (call.is("GET", "/goods/category/list")) {
            return mall.get("categories");
        }
        if (call.is("GET", "/mall/activity/recently")) {
            return recently();
        }
        if (call.is("GET", "/mall/activity/goods/recommend")) {
            return recommend(u);
        }
        if (call.is("GET", "/consignee/address/list")) {
            return list(addresses, u);
        }
        if (call.is("POST", "/consignee/address/add")) {
            return addAddress(u, call.json());
        }
        if (call.is("POST", "/order/confirm")) {
            return confirm(u, call.json());
        }
        if (call.method.equals("GET") && p[0].equals("goods") && p.length == 4 && p[1].equals("lists")) {
            List<JsonElement> shelf = new ArrayList<>();
            for (JsonElement g : mall.getAsJsonArray("goods")) {
                if (phaseOf(id(g)) == null) {
                    shelf.add(details(u, g.getAsJsonObject()));
                }
            }
            return page(shelf, Integer.parseInt(p[2]), Integer.parseInt(p[3]));
        }
        if (call.method.equals("GET") && p[0].equals("order") && p.length == 5 && p[2].equals("list")) {
            List<JsonElement> found = new ArrayList<>();
            for (JsonObject o : list(orders, u)) {
                if (o.get("categoryId").getAsInt() == Integer.parseInt(p[1])) {
                    found.add(0, o);
                }
            }
            return page(found, Integer.parseInt(p[3]), Integer.parseInt(p[4]));
        }
        if (call.method.equals("GET") && p.length == 5 && p[0].equals("mall") && p[3].equals("goods")) {
            JsonObject phase = phase(Integer.parseInt(p[2]));
            JsonArray goods = new JsonArray();
            for (JsonElement id : phase.getAsJsonArray("goods")) {
                goods.add(info(u, goods(id.getAsInt()), phase));
            }
            return goods;
        }
        if (call.method.equals("GET") && p[0].equals("goods") && p.length == 2) {
            return info(u, goods(Integer.parseInt(p[1])), null);
        }
        if (call.method.equals("GET") && p[0].equals("goods") && p.length == 3) {
            JsonObject phase = phase(Integer.parseInt(p[1]));
            JsonObject goods = goods(Integer.parseInt(p[2]));
            if (!phase.getAsJsonArray("goods").contains(goods.get("id"))) {
                throw new ApiServer.ApiError(404, ApiServer.CODE_NOT_FOUND, "This item is not in this phase");
            }
            return info(u, goods, phase);
        }
        return null;
    }

    // ---- catalogue

    private static int id(JsonElement e) {
        return e.getAsJsonObject().get("id").getAsInt();
    }

    private JsonObject goods(int id) {
        for (JsonElement g : mall.getAsJsonArray("goods")) {
            if (id(g) == id) {
                return g.getAsJsonObject();
            }
        }
        throw new ApiServer.ApiError(404, ApiServer.CODE_NOT_FOUND, "No such item");
    }

    private JsonObject phase(int id) {
        for (JsonElement ph : mall.getAsJsonObject("activity").getAsJsonArray("phases")) {
            if (id(ph) == id) {
                return ph.getAsJsonObject();
            }
        }
        throw new ApiServer.ApiError(404, ApiServer.CODE_NOT_FOUND, "No such phase");
    }

    /** The match phase that sells the goods, or null for goods on the shelf. */
    private JsonObject phaseOf(int goodsId) {
        for (JsonElement ph : mall.getAsJsonObject("activity").getAsJsonArray("phases")) {
            for (JsonElement g : ph.getAsJsonObject().getAsJsonArray("goods")) {
                if (g.getAsInt() == goodsId) {
                    return ph.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private long dayTime(JsonObject o, String name) {
        return day0 + o.get(name).getAsLong() * 86_400_000L;
    }

    /** 0 before the match, 1 while it runs, 2 after it. */
    private int status() {
        JsonObject a = mall.getAsJsonObject("activity");
        long now = System.currentTimeMillis();
        return now < dayTime(a, "startDay") ? 0 : now < dayTime(a, "endDay") ? 1 : 2;
    }

    private boolean open(JsonObject phase) {
        return status() == 1 && System.currentTimeMillis() >= dayTime(phase, "startDay");
    }

    private JsonObject recently() {
        JsonObject a = mall.getAsJsonObject("activity");
        JsonObject r = new JsonObject();
        JsonArray phases = new JsonArray();
        for (JsonElement ph : a.getAsJsonArray("phases")) {
            JsonObject out = new JsonObject();
            for (String key : new String[] {"id", "title", "brief"}) {
                out.add(key, ph.getAsJsonObject().get(key));
            }
            phases.add(out);
        }
        r.add("phases", phases);
        r.addProperty("status", status());
        r.addProperty("startTime", dayTime(a, "startDay"));
        r.addProperty("endTime", dayTime(a, "endDay"));
        r.addProperty("nowTime", System.currentTimeMillis());
        r.add("notice", a.get("notice"));
        return r;
    }

    // ---- goods as the user sees them

    private String bannerUrl(JsonObject g) {
        return server.baseUrl() + "mall/banner/" + g.get("id").getAsInt() + ".png";
    }

    /** A placeholder picture of the goods: its catalogue colour, 64 by 64. */
    private Raw banner(JsonObject g) {
        return new Raw("image/png", png(64, 64, Color.decode(g.get("color").getAsString())));
    }

    private boolean exchanged(ApiServer.User u, int goodsId) {
        for (JsonObject o : list(orders, u)) {
            if (o.get("goodsId").getAsInt() == goodsId) {
                return true;
            }
        }
        return false;
    }

    /** Whether the user has exchanged goods whose SKU is the course (skuEntityType 2) with this id. */
    boolean exchangedCourse(ApiServer.User u, int courseId) {
        for (JsonObject o : list(orders, u)) {
            for (JsonElement sku : goods(o.get("goodsId").getAsInt()).getAsJsonArray("skuList")) {
                JsonObject k = sku.getAsJsonObject();
                if (k.get("skuEntityType").getAsInt() == 2 && k.get("skuEntityId").getAsInt() == courseId) {
                    return true;
                }
            }
        }
        return false;
    }

    private JsonObject details(ApiServer.User u, JsonObject g) {
        JsonObject d = new JsonObject();
        d.add("id", g.get("id"));
        d.add("name", g.get("name"));
        d.addProperty("banner", bannerUrl(g));
        d.add("price", g.get("price"));
        d.addProperty("exchanged", exchanged(u, g.get("id").getAsInt()));
        return d;
    }

    /** GoodsInfo: the catalogue entry with its pictures, the stock left and the user's state. */
    private JsonObject info(ApiServer.User u, JsonObject g, JsonObject phase) {
        JsonObject d = g.deepCopy();
        d.remove("color");
        d.remove("categoryId");
        for (String picture : new String[] {"banner", "masterBanner", "confirmOrderBanner", "intro"}) {
            d.addProperty(picture, bannerUrl(g));
        }
        for (JsonElement sku : d.getAsJsonArray("skuList")) {
            sku.getAsJsonObject().addProperty("stock", stock.get(id(sku)));
        }
        d.addProperty("exchanged", exchanged(u, g.get("id").getAsInt()));
        d.addProperty("exchangeable", phase == null || open(phase));
        return d;
    }

    /** The cheapest goods the user has not exchanged, and how far the user's coins go towards each. */
    private JsonArray recommend(ApiServer.User u) {
        List<JsonObject> left = new ArrayList<>();
        for (JsonElement g : mall.getAsJsonArray("goods")) {
            if (!exchanged(u, id(g))) {
                left.add(g.getAsJsonObject());
            }
        }
        left.sort((a, b) -> Double.compare(a.get("price").getAsDouble(), b.get("price").getAsDouble()));
        JsonArray r = new JsonArray();
        for (JsonObject g : left) {
            JsonObject rec = new JsonObject();
            rec.add("name", g.get("name"));
            rec.addProperty("banner", bannerUrl(g));
            rec.addProperty("progress", Math.min(1.0, u.corns / g.get("price").getAsDouble()));
            r.add(rec);
        }
        return r;
    }

    // ---- addresses and orders

    private static List<JsonObject> list(Map<String, List<JsonObject>> byUser, ApiServer.User u) {
        return byUser.computeIfAbsent(u.id, id -> new ArrayList<>());
    }

    /** The region with this code among regions, or a 400. */
    private static JsonObject region(JsonArray regions, String code) {
        for (JsonElement r : regions) {
            if (r.getAsJsonObject().get("code").getAsString().equals(code)) {
                return r.getAsJsonObject();
            }
        }
        throw new ApiServer.ApiError(400, ApiServer.CODE_BAD_REQUEST, "Please choose the province, city and district");
    }

    private JsonObject addAddress(ApiServer.User u, JsonObject b) {
        for (String field : new String[] {"receiver", "phone", "address"}) {
            if (ApiServer.str(b, field).trim().isEmpty()) {
                throw new ApiServer.ApiError(400, ApiServer.CODE_BAD_REQUEST, "Please fill in the full delivery address");
            }
        }
        JsonObject province = region(mall.getAsJsonArray("regions"), ApiServer.str(b, "provinceCode"));
        JsonObject city = region(province.getAsJsonArray("children"), ApiServer.str(b, "cityCode"));
        region(city.getAsJsonArray("children"), ApiServer.str(b, "areaCode"));
        JsonObject a = b.deepCopy();
        a.addProperty("id", nextAddress++);
        list(addresses, u).add(a);
        return a;
    }

    /**
     * Pays for one unit of a sku with the user's coins: refused when the item is not open for
     * exchange, already exchanged (in a match phase: any item of the phase), sold out, has no
     * delivery address of the user's (physical goods), or costs more coins than the user has.
     */
    private JsonObject confirm(ApiServer.User u, JsonObject b) {
        JsonObject g = goods(ApiServer.intOr(b, "goodsId", 0));
        JsonObject sku = null;
        for (JsonElement s : g.getAsJsonArray("skuList")) {
            if (id(s) == ApiServer.intOr(b, "skuId", 0)) {
                sku = s.getAsJsonObject();
            }
        }
        if (sku == null) {
            throw new ApiServer.ApiError(400, ApiServer.CODE_BAD_REQUEST, "No such item");
        }
        JsonObject phase = phaseOf(g.get("id").getAsInt());
        if (phase != null && (ApiServer.intOr(b, "activityPhaseId", 0) != phase.get("id").getAsInt() || !open(phase))) {
            throw new ApiServer.ApiError(400, ApiServer.CODE_BAD_REQUEST, "This item is not open for exchange yet");
        }
        for (JsonElement other : phase == null ? new JsonArray() : phase.getAsJsonArray("goods")) {
            if (exchanged(u, other.getAsInt())) {
                throw new ApiServer.ApiError(409, ApiServer.CODE_BAD_REQUEST, "Only one item can be exchanged in this phase");
            }
        }
        if (exchanged(u, g.get("id").getAsInt())) {
            throw new ApiServer.ApiError(409, ApiServer.CODE_BAD_REQUEST, "This item has already been exchanged");
        }
        JsonObject address = null;
        for (JsonObject a : list(addresses, u)) {
            if (a.get("id").getAsInt() == ApiServer.intOr(b, "addressId", 0)) {
                address = a;
            }
        }
        if (!g.get("virtual").getAsBoolean() && address == null) {
            throw new ApiServer.ApiError(400, ApiServer.CODE_BAD_REQUEST, "Please fill in the full delivery address");
        }
        int skuId = id(sku);
        if (stock.get(skuId) <= 0) {
            throw new ApiServer.ApiError(409, ApiServer.CODE_BAD_REQUEST, "This item is sold out");
        }
        int price = sku.get("price").getAsInt();
        if (u.corns < price) {
            throw new ApiServer.ApiError(400, ApiServer.CODE_BAD_REQUEST, "Not enough focus coins");
        }
        u.corns -= price;
        stock.put(skuId, stock.get(skuId) - 1);
        JsonObject item = new JsonObject();
        item.add("skuName", sku.get("name"));
        item.addProperty("skuBanner", bannerUrl(g));
        item.addProperty("skuPrice", price);
        item.addProperty("skuQuantity", 1);
        JsonArray items = new JsonArray();
        items.add(item);
        JsonObject order = new JsonObject();
        order.addProperty("sn", String.format("FN%08d", nextOrder++));
        order.addProperty("createdAt", System.currentTimeMillis());
        order.add("items", items);
        order.add("goodsId", g.get("id"));
        order.add("categoryId", g.get("categoryId"));
        if (address != null) {
            order.add("address", address);
        }
        list(orders, u).add(order);
        return order;
    }
}
