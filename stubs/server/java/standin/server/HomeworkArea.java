package standin.server;

/** Stand-in API server: homework summaries, leaderboards, history, themes and live rooms. */
final class HomeworkArea extends Area {
    HomeworkArea(ApiServer server) {
        super(server);
    }

    @Override
    Object route(Call call) {
        return null;
    }
}
