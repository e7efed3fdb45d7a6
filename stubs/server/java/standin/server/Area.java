package standin.server;

/** One part of the stand-in API server: answers the requests of its paths, and null for any other. */
abstract class Area {
    final ApiServer server;

    Area(ApiServer server) {
        this.server = server;
    }

    /** The answer (serialised as JSON unless it is a {@link Raw}), or null when the path is not this area's. */
    abstract Object route(Call call);
}
