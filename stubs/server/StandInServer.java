/*
 * StandInServer: a stand-in for the app's web back end, for running and testing the app here.
 *
 * The app talks to fixed http:// URLs on port 80 at host names that can't be reached from this
 * machine. Point all of those names at this server (a hosts file handed to the app's JVM as
 * -Djdk.net.hosts.file=...) and it answers every request the app makes, in the forms the app's
 * parsing code reads. It keeps its data in memory for
 * the life of the process and starts empty: users come from sign-up, images from upload, and every
 * answer is computed from what earlier requests stored. The categories are the server's own data,
 * read at start from categories.txt (see Backend.loadCategories).
 *
 * Build and run from the repository root (plain JDK 17, no libraries):
 *   javac -d OUT stubs/server/*.java
 *   java -cp OUT StandInServer [bindAddress] [port]      (defaults 127.0.0.1 and 80)
 * System property: standin.categories=<path of the categories file>.
 *
 * Dispatch is on the path only; the Host header is ignored:
 *   .../getDataV8.php (under /lolpics/api/ and /pics/api/)  action=... (urlencoded or multipart)
 *   .../iphoneUpload                                        picture/GIF upload (file part "image")
 *   .../media/<file>, media/thumbs/<file>, media/avatars/<file>, media/avatars/large/<file>
 *   .../getdownload.php?id=<pictureid>                      the picture's bytes
 *   .../updatedownload.php                                  pictureid: counts a download
 *   any other GET of *.html, *.php or a directory           a simple HTML page
 *
 * ACTIVATION. A new e-mail sign-up is inactive ("active":"0"): `login` answers `fail` for it.
 * The app itself has no request that activates an account
 * (the real back end mails a link), so this server offers the link's stand-in:
 *   GET /activate?email=<address>     (or ?username=<name>)
 * which marks the account active and answers 200 with a short HTML page (404 if there is no such
 * account). Facebook sign-ups (fbuserid longer than one character) are active at once.
 * `authenticate` with username and password (no e-mail) answers status "success" for any account
 * whose password matches, with "active":"0" or "1" in data, so the app can tell the two apart.
 *
 * It answers the actions and parameters the app sends, and no others. The user lists are told
 * apart by their parameters alone: followerids -> followers of userid, followingids -> following
 * of userid, blocker_userid -> blocked users, likeids -> likers of pictureid, userids -> people
 * search. makefollower/removefollower take the other user in profile_userid; getuserdetails answers
 * in the shape of Common.parseUserFromJson; images_uploadedbyuser, getCommentsList and
 * getLikeList list profile_userid if sent.
 *
 * BLOCKS. The app shows a user's blocked users but has no block button: blocks are made on the web
 * site. This server stands for the web site with one action, the only way the blocked-users list
 * gets rows:
 *   action=blockuser, userid=<blocker>, to_userid=<blocked>     (answers true or false)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    public static void main(String[] args) throws IOException {
        String addr = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        Backend backend = new Backend(Backend.loadCategories());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(addr), port), 64);
        server.createContext("/", ex -> handle(backend, ex));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("StandInServer listening on " + addr + ":" + port);
        System.out.flush();
    }

    static void handle(Backend backend, HttpExchange ex) throws IOException {
        Out out;
        try {
            Req req = parse(ex);
            String path = dec(ex.getRequestURI().getRawPath().replace("+", "%2B"));
            synchronized (backend) {
                out = route(backend, ex.getRequestMethod(), path, req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = Out.text(500, "fail");
        }
        ex.getResponseHeaders().set("Content-Type", out.type);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(out.body.length));
        ex.sendResponseHeaders(out.status, head || out.body.length == 0 ? -1 : out.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (!head) os.write(out.body);
        }
    }

    static Out route(Backend b, String method, String path, Req r) {
        String p = path.toLowerCase(Locale.ROOT);
        if (p.endsWith("/getdatav8.php")) return b.api(r);
        if (p.endsWith("/iphoneupload")) return b.upload(r);
        if (p.endsWith("/getdownload.php")) return b.download(r);
        if (p.endsWith("/updatedownload.php")) return b.countDownload(r);
        if (p.endsWith("/activate")) return b.activate(r);
        int m = path.indexOf("/media/");
        if (m >= 0) return b.media(path.substring(m + "/media/".length()));
        if (p.endsWith(".html") || p.endsWith(".htm") || p.endsWith(".php") || p.endsWith("/")) {
            String t = Backend.html(path);
            return Out.of(200, "text/html; charset=UTF-8", ("<!DOCTYPE html><html><head><title>" + t
                    + "</title></head><body><h1>" + t + "</h1><p>Stand-in page for " + t
                    + ".</p></body></html>").getBytes(StandardCharsets.UTF_8));
        }
        return Out.text(404, "not found");
    }

    // ---------------------------------------------------------------- request parsing

    static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) parseForm(q, r);
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        if (body.length == 0) return r;
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        ct = ct == null ? "" : ct;
        Matcher bm = Pattern.compile("(?i)boundary=(?:\"([^\"]+)\"|([^;\\s]+))").matcher(ct);
        if (ct.toLowerCase(Locale.ROOT).startsWith("multipart/") && bm.find()) {
            parseMultipart(body, bm.group(1) != null ? bm.group(1) : bm.group(2), r);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), r);
        }
        return r;
    }

    static void parseForm(String s, Req r) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            r.add(dec(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : dec(pair.substring(eq + 1)));
        }
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

    static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = {'\r', '\n', '\r', '\n'};
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next;
            if (end - 2 >= start && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            int hdrEnd = indexOf(body, crlf2, start);
            if (hdrEnd >= 0 && hdrEnd <= end) {
                String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, Math.min(hdrEnd + 4, end), end);
                Matcher nm = NAME.matcher(headers), fm = FILENAME.matcher(headers);
                if (nm.find()) {
                    if (fm.find()) r.files.put(nm.group(1), new Req.FilePart(fm.group(1), content));
                    else r.add(nm.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- JSON output

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        json(o, sb);
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    static void json(Object o, StringBuilder sb) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                json(e.getKey(), sb);
                sb.append(':');
                json(e.getValue(), sb);
            }
            sb.append('}');
        } else if (o instanceof Collection) {
            sb.append('[');
            boolean first = true;
            for (Object e : (Collection<Object>) o) {
                if (!first) sb.append(',');
                first = false;
                json(e, sb);
            }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else {
            String s = o.toString();
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                        else sb.append(c);
                }
            }
            sb.append('"');
        }
    }

    /** An ordered JSON object from alternating keys and values. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
