package standin.server;

/** Stand-in API server: the Mine tab and settings: profile, coins, division, safety, social accounts, feedback. */
final class MineArea extends Area {
    MineArea(ApiServer server) {
        super(server);
    }

    @Override
    Object route(Call call) {
        return null;
    }
}
