package standin.server;

/** Stand-in API server: the planet: mainlands, elements, energy, mail and achievements. */
final class PlanetArea extends Area {
    PlanetArea(ApiServer server) {
        super(server);
    }

    @Override
    Object route(Call call) {
        return null;
    }
}
