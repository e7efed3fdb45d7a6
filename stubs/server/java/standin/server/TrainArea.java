package standin.server;

/** Stand-in API server: the training plan, evaluation and the training course catalogue. */
final class TrainArea extends Area {
    TrainArea(ApiServer server) {
        super(server);
    }

    @Override
    Object route(Call call) {
        return null;
    }
}
