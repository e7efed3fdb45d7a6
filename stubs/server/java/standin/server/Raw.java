package standin.server;

/** An answer sent as it is, with its content type (pages, images, archives). */
final class Raw {
    final String contentType;
    final byte[] bytes;

    Raw(String contentType, byte[] bytes) {
        this.contentType = contentType;
        this.bytes = bytes;
    }
}
