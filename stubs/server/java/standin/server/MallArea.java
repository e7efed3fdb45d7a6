package standin.server;

/** Stand-in API server: the mall: goods, orders, addresses and exchange history. */
final class MallArea extends Area {
    MallArea(ApiServer server) {
        super(server);
    }

    @Override
    Object route(Call call) {
        return null;
    }
}
