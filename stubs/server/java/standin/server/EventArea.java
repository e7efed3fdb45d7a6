package standin.server;

/** Stand-in API server: invite codes, the 7-day experience event, web pages and analytics. */
final class EventArea extends Area {
    EventArea(ApiServer server) {
        super(server);
    }

    @Override
    Object route(Call call) {
        return null;
    }
}
