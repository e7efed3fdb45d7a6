/*
 * Handles two routes: a hardware-state PATCH that accepts INIT or CONFIGURED and stores it on the
 * user, and an EEG upload kept in arrival order.
 */
package standin.server;

import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in API server: the headband's hardware state (user/hardware), kept on the user and shown in
 * user/info, and the EEG upload (eeg/focus1, the address of ServerConfig.eegReportUrl), kept in
 * the order it arrived.
 */
final class HeadbandArea extends Area {
    final List<JsonObject> reports = new ArrayList<>();

    HeadbandArea(ApiServer server) {
        super(server);
    }

    @Override
    Object route(Call call) {
        if (call.is("PATCH", "/user/hardware")) {
            ApiServer.User u = call.user();
            JsonObject b = call.json();
            String state = ApiServer.str(b, "state");
            if (!state.equals("INIT") && !state.equals("CONFIGURED")) {
                throw new ApiServer.ApiError(400, ApiServer.CODE_BAD_REQUEST, "Unknown hardware state: " + state);
            }
            JsonObject hardware = new JsonObject();
            hardware.addProperty("deviceId", ApiServer.str(b, "deviceId"));
            hardware.addProperty("state", state);
            u.hardware = hardware;
            return hardware;
        }
        if (call.is("POST", "/eeg/focus1")) {
            JsonObject report = call.json();
            if (!report.has("source") || !report.has("data") || !report.get("data").isJsonArray()) {
                throw new ApiServer.ApiError(400, ApiServer.CODE_BAD_REQUEST, "An EEG report needs its source and data");
            }
            reports.add(report);
            JsonObject r = new JsonObject();
            r.addProperty("id", reports.size());
            r.addProperty("entries", report.getAsJsonArray("data").size());
            return r;
        }
        return null;
    }
}
