package standin.server;

/** One part of the stand-in API server: answers the requests of its paths, and null for any other. */
abstract class Area {
    final ApiServer server;

    Area(ApiServer server) {
        this.server = server;
    }

    /** A placeholder picture: a PNG of one colour, width by height. */
    static byte[] png(int width, int height, java.awt.Color colour) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[width * height];
        java.util.Arrays.fill(pixels, colour.getRGB());
        image.setRGB(0, 0, width, height, pixels, 0, width);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", out);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** One page (pages from 1) of all, as {"list": [...]}. */
    static com.google.gson.JsonObject page(Iterable<? extends com.google.gson.JsonElement> all, int pageNo, int pageSize) {
        long from = (long) Math.max(0, pageNo - 1) * pageSize;
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        long i = 0;
        for (com.google.gson.JsonElement e : all) {
            if (i >= from && i < from + pageSize) {
                list.add(e);
            }
            i++;
        }
        com.google.gson.JsonObject r = new com.google.gson.JsonObject();
        r.add("list", list);
        return r;
    }

    /** The answer (serialised as JSON unless it is a {@link Raw}), or null when the path is not this area's. */
    abstract Object route(Call call);
}
