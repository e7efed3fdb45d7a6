/*
 * Answers the app's Mine-tab and settings requests from in-memory state: route matches method and
 * path and hands each request to a handler, returning null for paths it does not serve. The
 * handlers read and change the shared ApiServer.User objects (phone, account, avatar URL, linked
 * providers, the user list itself), while uploaded avatars, feedback entries and the receipt
 * counter are kept only in this area's own maps and field. The avatar and feedback uploads both go
 * through the same multipart parser, and password changes and account deletion both go through the
 * same password check, which accepts either a salted key hash or an upper-cased MD5.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Stand-in API server: the Mine tab and settings: profile, coins, division, safety, social accounts, feedback,
 * and the web pages of the settings (legal texts and account deletion, catalogue key "mine").
 */
final class MineArea extends Area {
    /** Provider numbers of the linked accounts, as the app reads them. */
    private static final int WECHAT = 0;
    private static final int QQ = 2;
    /** One colour a division, in DIVISIONS order, for the icons drawn here. */
    private static final int[] DIVISION_COLOURS = {0xCD7F32, 0xA8A9AD, 0xE6B800, 0x3FA7A0, 0x4A7BE0, 0x8E44AD};

    /** Uploaded avatars by "userId/n", as served under user/avatar/. */
    private final Map<String, byte[]> avatars = new HashMap<>();
    /** Feedback received, by user id; each entry keeps its screenshot's size. */
    private final Map<String, List<JsonObject>> feedback = new HashMap<>();
    private int receipts;

    MineArea(ApiServer server) {
        super(server);
    }

    @Override
    Object route(Call call) {
        String path = call.path;
        if (call.is("GET", "/user/career/training")) {
            return career(call.user());
        }
        if (call.is("GET", "/user/division")) {
            return server.userInfo(call.user()).get("division");
        }
        if (call.is("GET", "/division/list")) {
            return divisions(call);
        }
        if (call.method.equals("GET") && path.matches("/division/icon/\\d+\\.png")) {
            return new Raw("image/png", icon(Integer.parseInt(path.replaceAll("\\D", ""))));
        }
        if (call.is("POST", "/user/info/avatar")) {
            return avatar(call.user(), call);
        }
        if (call.method.equals("GET") && path.startsWith("/user/avatar/")) {
            byte[] image = avatars.get(path.substring("/user/avatar/".length()).replace(".jpg", ""));
            if (image == null) {
                throw new ApiServer.ApiError(404, ApiServer.CODE_NOT_FOUND, "No such avatar");
            }
            return new Raw("image/jpeg", image);
        }
        if (call.is("PATCH", "/account/password")) {
            return changePassword(call.user(), call.json());
        }
        if (call.is("PATCH", "/user/phone")) {
            return changePhone(call.user(), call.json());
        }
        if (call.is("POST", "/user/feedback/submit")) {
            return feedback(call.user(), call);
        }
        if (path.matches("/auth/(qq|wechat)/(link|unlink)")) {
            return link(call.user(), path.contains("/wechat/") ? WECHAT : QQ, path.endsWith("/link"));
        }
        if (call.is("GET", "/family/transaction")) {
            JsonArray ledger = new JsonArray();
            List<JsonObject> transactions = call.user().transactions;
            for (int i = transactions.size() - 1; i >= 0; i--) {
                ledger.add(transactions.get(i));
            }
            return ledger;
        }
        if (path.matches("/dist/\\w+/index\\.html")) {
            // a page of the catalogue's, or null: other areas may serve other pages under dist/
            JsonObject page = server.catalogue.getAsJsonObject("mine").getAsJsonObject("pages").getAsJsonObject(path.split("/")[2]);
            return page == null ? null : page(call, page);
        }
        return null;
    }

    /** Seconds studied in all the user's records (from their EEG time span), and the share of other users below. */
    JsonObject career(ApiServer.User u) {
        long mine = studySeconds(u);
        int others = 0;
        int below = 0;
        for (ApiServer.User other : server.users.values()) {
            if (other != u) {
                others++;
                below += studySeconds(other) < mine ? 1 : 0;
            }
        }
        JsonObject r = new JsonObject();
        r.addProperty("totalStudyDuration", mine);
        r.addProperty("studyDurationPercent", others == 0 ? 0 : 100.0 * below / others);
        return r;
    }

    private static long studySeconds(ApiServer.User u) {
        long ms = 0;
        for (ApiServer.Record r : u.records) {
            JsonObject eeg = r.body.getAsJsonObject("eeg");
            if (eeg != null && eeg.has("startTimestamp") && eeg.has("endTimestamp")) {
                ms += Math.max(0, eeg.get("endTimestamp").getAsLong() - eeg.get("startTimestamp").getAsLong());
            }
        }
        return ms / 1000;
    }

    private JsonArray divisions(Call call) {
        call.user();
        JsonArray list = new JsonArray();
        for (int i = 0; i < ApiServer.DIVISIONS.length; i++) {
            JsonObject d = new JsonObject();
            d.addProperty("name", ApiServer.DIVISIONS[i]);
            d.addProperty("icon", server.baseUrl() + "division/icon/" + i + ".png");
            list.add(d);
        }
        return list;
    }

    /** A division's icon: a disc in the division's colour. */
    private static byte[] icon(int division) {
        if (division >= DIVISION_COLOURS.length) {
            throw new ApiServer.ApiError(404, ApiServer.CODE_NOT_FOUND, "No such division");
        }
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(DIVISION_COLOURS[division]));
        g.fillOval(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** Keeps the "avatar" part as the user's avatar; the answer is its URL. */
    private String avatar(ApiServer.User u, Call call) {
        byte[] image = parts(call).get("avatar");
        if (image == null || image.length == 0) {
            throw new ApiServer.ApiError(400, ApiServer.CODE_BAD_REQUEST, "No avatar image");
        }
        String key = u.id + "/" + (avatars.size() + 1);
        avatars.put(key, image);
        u.avatar = server.baseUrl() + "user/avatar/" + key + ".jpg";
        return u.avatar;
    }

    private boolean changePassword(ApiServer.User u, JsonObject b) {
        String old = ApiServer.str(b, "oldPassword");
        if (!passwordIs(u, old)) {
            throw new ApiServer.ApiError(400, ApiServer.CODE_BAD_PASSWORD, "The old password is wrong");
        }
        server.setPassword(u, ApiServer.str(b, "newPassword"));
        return true;
    }

    private static boolean passwordIs(ApiServer.User u, String plain) {
        return u.salt != null ? ApiServer.keyHash(plain, u.salt).equals(u.keyHash)
            : ApiServer.md5(plain).toUpperCase().equals(u.passwordMd5);
    }

    /** Binds a new phone with the code sent to it; an account named by its old phone follows. */
    private JsonObject changePhone(ApiServer.User u, JsonObject b) {
        String phone = ApiServer.str(b, "account");
        server.checkCode(phone, ApiServer.str(b, "code"));
        for (ApiServer.User other : server.users.values()) {
            if (other != u && (phone.equals(other.account) || phone.equals(other.phone))) {
                throw new ApiServer.ApiError(409, ApiServer.CODE_PHONE_USED, "This phone number is already used by another account");
            }
        }
        server.codes.remove(phone);
        if (u.phone != null && u.phone.equals(u.account)) {
            u.account = phone;
        }
        u.phone = phone;
        return server.userInfo(u);
    }

    private JsonObject feedback(ApiServer.User u, Call call) {
        Map<String, byte[]> parts = parts(call);
        JsonObject entry = new JsonObject();
        for (String name : new String[] {"feedbackText", "feedbackType", "contacts", "version", "firmwareVersion", "osVersion"}) {
            entry.addProperty(name, text(parts.get(name)));
        }
        byte[] picture = parts.get("feedbackPic");
        entry.addProperty("pictureBytes", picture == null ? 0 : picture.length);
        entry.addProperty("receiptNumber", String.format("FB%06d", ++receipts));
        feedback.computeIfAbsent(u.id, id -> new ArrayList<>()).add(entry);
        JsonObject r = new JsonObject();
        r.add("receiptNumber", entry.get("receiptNumber"));
        return r;
    }

    /** A part's value: Retrofit sends the plain parts JSON-encoded. */
    private static String text(byte[] part) {
        if (part == null) {
            return "";
        }
        String s = new String(part, StandardCharsets.UTF_8);
        try {
            JsonElement e = new JsonParser().parse(s);
            return e.isJsonPrimitive() ? e.getAsString() : s;
        } catch (RuntimeException notJson) {
            return s;
        }
    }

    private static boolean link(ApiServer.User u, int provider, boolean link) {
        boolean linked = u.providers.contains(provider);
        if (link == linked) {
            throw new ApiServer.ApiError(409, ApiServer.CODE_BAD_REQUEST, linked ? "This account is already linked" : "This account is not linked");
        }
        if (link) {
            u.providers.add(provider);
        } else {
            u.providers.remove(Integer.valueOf(provider));
        }
        return true;
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> parts(Call call) {
        String type = call.ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            throw new ApiServer.ApiError(400, ApiServer.CODE_BAD_REQUEST, "Not a multipart body");
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        // ISO-8859-1 maps each byte to one char, so binary parts come back unchanged
        String body = new String(call.in, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headersEnd < 0 || nameAt < 0 || nameAt > headersEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String content = part.substring(headersEnd + 4, Math.max(headersEnd + 4, part.length() - 2));
            parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    /** The settings' web pages: a legal text, or the account deletion form, which deletes the account it is sent. */
    private Raw page(Call call, JsonObject page) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"><title>").append(page.get("title").getAsString())
            .append("</title></head><body><h1>").append(page.get("title").getAsString()).append("</h1>");
        if (call.method.equals("POST")) {
            html.append("<p>").append(deleteAccount(call.body())).append("</p>");
        } else {
            page.getAsJsonArray("paragraphs").forEach(p -> html.append("<p>").append(p.getAsString()).append("</p>"));
            if (page.has("form")) {
                html.append("<form method=\"post\"><p><input name=\"account\" placeholder=\"Phone or e-mail\"></p>"
                    + "<p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p><p><button>")
                    .append(page.get("form").getAsString()).append("</button></p></form>");
            }
        }
        return new Raw("text/html;charset=UTF-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private String deleteAccount(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String account = fields.getOrDefault("account", "");
        String password = fields.getOrDefault("password", "");
        for (ApiServer.User u : server.users.values()) {
            if (account.equals(u.account) || account.equals(u.phone)) {
                if (passwordIs(u, password)) {
                    server.users.remove(u.id);
                    return "The account " + account + " has been deleted.";
                }
                break;
            }
        }
        return "Wrong account or password: nothing was deleted.";
    }
}
