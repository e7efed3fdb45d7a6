package standin.server;

/** Stand-in API server: training reports, history lists, self-evaluations and share images. */
final class ReportArea extends Area {
    ReportArea(ApiServer server) {
        super(server);
    }

    @Override
    Object route(Call call) {
        return null;
    }
}
