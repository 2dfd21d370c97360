import java.nio.charset.StandardCharsets;

/** One answer: status, content type and body bytes. */
final class Out {
    final int status;
    final String type;
    final byte[] body;

    private Out(int status, String type, byte[] body) {
        this.status = status;
        this.type = type;
        this.body = body;
    }

    static Out of(int status, String type, byte[] body) {
        return new Out(status, type, body);
    }

    static Out text(int status, String s) {
        return new Out(status, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static Out text(String s) {
        return text(200, s);
    }

    static Out json(Object o) {
        return new Out(200, "application/json; charset=UTF-8",
                StandInServer.json(o).getBytes(StandardCharsets.UTF_8));
    }
}
