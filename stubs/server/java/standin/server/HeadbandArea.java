package standin.server;

/** Stand-in API server: the headband's hardware state (user/hardware) and the EEG upload. */
final class HeadbandArea extends Area {
    HeadbandArea(ApiServer server) {
        super(server);
    }

    @Override
    Object route(Call call) {
        return null;
    }
}
