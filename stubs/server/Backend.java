import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The stand-in back end's data (in memory) and its answers to every request the app makes.
 * Every method is called under the instance's lock (see StandInServer.handle).
 */
final class Backend {
    static final int BATCH = 20;          // rows per image/user list answer
    static final int COMMENT_BATCH = 10;  // comments per getComments answer

    static final class Cat { int id, weight; String name, enableUpload, imageurl; }
    static final class User {
        int id; long since; boolean active;
        String username, email, password, gender, dob, avatar = "", fbId = "0", deviceToken = "";
        final Map<String, String> settings = new HashMap<>();
        final Set<Integer> subscriptions = new HashSet<>();
    }
    static final class Img {
        int id, userId, categoryId, downloads, comments; long created, published;
        String description, attribution, file, contentType, rRated, watermark, isEdited;
    }
    static final class Cmt { int id, imageId, parentId, userId, replies; long created; String text; }
    /** One vote, favourite, follow or block: its own id, a value and when it was made. */
    static final class Mark {
        final int id, value; final long time;
        Mark(int id, int value, long time) { this.id = id; this.value = value; this.time = time; }
    }

    final List<Cat> cats;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Img> images = new LinkedHashMap<>();
    final Map<Integer, Cmt> comments = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>();                       // "media/x", "thumbs/x", "avatars/x"
    final Map<Integer, Map<Integer, Mark>> votes = new HashMap<>();          // picture -> user -> vote
    final Map<Integer, Map<Integer, Integer>> commentVotes = new HashMap<>(); // comment -> user -> vote
    final Map<Integer, Map<Integer, Mark>> favs = new HashMap<>();           // user -> picture
    final Map<Integer, Map<Integer, Mark>> follows = new HashMap<>();        // follower -> followed
    final Map<Integer, Map<Integer, Mark>> blocks = new HashMap<>();         // blocker -> blocked
    final Map<Integer, Set<Integer>> buried = new HashMap<>();               // user -> pictures
    final List<Map<String, Object>> reports = new ArrayList<>();
    int nextUser = 1, nextImg = 1, nextCmt = 1, nextMark = 1;

    Backend(List<Cat> cats) {
        this.cats = cats;
    }

    // ---------------------------------------------------------------- categories file

    /**
     * Reads the categories: the file named by -Dstandin.categories, else categories.txt on the
     * class path, else stubs/server/categories.txt under the working directory. One category a
     * line, "id|name|weight|enable_upload|imageurl"; blank lines and lines from '#' are skipped.
     */
    static List<Cat> loadCategories() throws IOException {
        String text;
        String prop = System.getProperty("standin.categories");
        InputStream res = prop == null ? Backend.class.getResourceAsStream("/categories.txt") : null;
        if (prop != null) {
            text = Files.readString(Path.of(prop), StandardCharsets.UTF_8);
        } else if (res != null) {
            try (InputStream in = res) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } else {
            Path dflt = Path.of("stubs", "server", "categories.txt");
            if (!Files.isRegularFile(dflt)) {
                throw new IOException("categories file not found: run from the repository root, put categories.txt"
                        + " on the class path, or pass -Dstandin.categories=<path>");
            }
            text = Files.readString(dflt, StandardCharsets.UTF_8);
        }
        List<Cat> list = new ArrayList<>();
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            Cat c = new Cat();
            c.id = Integer.parseInt(f[0].trim());
            c.name = f.length > 1 ? f[1].trim() : "";
            c.weight = f.length > 2 && !f[2].isBlank() ? Integer.parseInt(f[2].trim()) : list.size() + 1;
            c.enableUpload = f.length > 3 && !f[3].isBlank() ? f[3].trim() : "1";
            c.imageurl = f.length > 4 ? f[4].trim() : "";
            list.add(c);
        }
        list.sort(Comparator.comparingInt(c -> c.weight));
        return list;
    }

    // ---------------------------------------------------------------- getDataV8.php

    Out api(Req r) {
        String action = r.get("action").trim().toLowerCase(Locale.ROOT);
        // UserListResponse lists: the parameter set decides.
        if (r.has("followerids")) return userList(followers(r.num("userid")), r.get("followerids"));
        if (r.has("followingids")) return userList(following(r.num("userid")), r.get("followingids"));
        if (r.has("blocker_userid")) return userList(marked(blocks, r.num("blocker_userid")), r.get("userids"));
        if (r.has("likeids")) return userList(likers(r.num("pictureid")), r.get("likeids"));
        if (r.has("userids")) return userList(searchPeople(r.get("search")), r.get("userids"));
        switch (action) {
            case "authenticate": return authenticate(r);
            case "login": return login(r);
            case "newcheckuser": return Out.text(usernameFree(r.get("username")) ? "yes" : "no");
            case "newcheckemail": return Out.text(emailFree(r.get("email")) ? "yes" : "no");
            case "send_activation_email_again": return tf(byEmail(r.get("email")) != null);
            case "forget_password": return forgetPassword(r);
            case "change_password": return changePassword(r);
            case "notificationsetting": return notificationSetting(r);
            case "registerdevice": return registerDevice(r);
            case "search": case "feed": case "getlollive": case "images_uploadedbyuser":
            case "getcommentslist": case "getlikelist": case "getfavoriteslist":
                return imageList(action, r);
            case "getimage": return getImage(r);
            case "makevotenew": return makeVote(r);
            case "favorite": case "unfavorite": return favorite(r, action.equals("favorite"));
            case "getcomments": return getComments(r);
            case "postcomment": return postComment(r);
            case "commentvote": return commentVote(r);
            case "makefollower": return tf(mark(follows, uid(r), target(r), true));
            case "removefollower": return tf(mark(follows, uid(r), target(r), false));
            case "blockuser": return tf(mark(blocks, uid(r), target(r), true));   // the web site's (top comment)
            case "getuserdetails": return userDetails(r);
            case "getcategorylist": return categoryList();
            case "insertsubscribe_categorylist": return subscribe(r);
            case "report_image": case "blury_image": case "report_profile_image": case "report_user": return report(action, r);
            default:
                return r.has("shown_ids") || r.has("page") ? Out.json(envelope(0, List.of())) : Out.text("true");
        }
    }

    static Out tf(boolean b) {
        return Out.text(b ? "true" : "false");
    }

    /** The requesting user: the last "userid", else the last "user_id" (0 for a guest). */
    static int uid(Req r) {
        return r.num("userid", "user_id");
    }

    /** The other user of a follow (profile_userid, as MyProfileActivity sends it) or a block (to_userid). */
    static int target(Req r) {
        return r.num("profile_userid", "to_userid");
    }

    // ---------------------------------------------------------------- accounts

    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    User byName(String name) {
        for (User u : users.values()) if (u.username.equalsIgnoreCase(name.trim())) return u;
        return null;
    }

    User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    boolean usernameFree(String name) {
        return name.trim().length() >= 4 && byName(name) == null;
    }

    boolean emailFree(String email) {
        return EMAIL.matcher(email.trim()).matches() && byEmail(email) == null;
    }

    /** The user whose username or e-mail is given and whose password matches, else null. */
    User credentials(Req r) {
        String name = r.get("username");
        User u = byName(name);
        if (u == null) u = byEmail(name);
        return u != null && u.password.equals(r.get("password")) && !u.password.isEmpty() ? u : null;
    }

    static Map<String, Object> loginObject(User u) {
        return StandInServer.obj("id", s(u.id), "username", u.username, "email", u.email,
                "active", u.active ? "1" : "0", "imageurl", u.avatar, "facebook_userid", u.fbId);
    }

    static Out authFail(String reason) {
        return Out.json(StandInServer.obj("status", "fail", "reason", reason));
    }

    /** Log in, e-mail sign-up, Facebook sign-up check and completion. */
    Out authenticate(Req r) {
        String fb = r.get("fbuserid").trim();
        if (fb.length() > 1) {
            for (User u : users.values()) {
                if (u.fbId.equals(fb)) return Out.json(StandInServer.obj("status", "success", "data", loginObject(u)));
            }
            // A new account's check gets back what the completion step sends (a Facebook account has no password).
            if (r.get("isOnlyCheck").equalsIgnoreCase("yes")) return Out.json(StandInServer.obj("status", "success", "data",
                    StandInServer.obj("username", r.get("username"), "email", r.get("email"), "password", "",
                            "gender", r.get("gender"), "dob", r.get("dob"), "profilepic", r.get("profilepic"), "fbuserid", fb)));
            return register(r, fb);
        }
        if (!r.get("email").isEmpty() || r.files.containsKey("profilepic")) return register(r, "0");
        User u = credentials(r);
        if (u == null) return authFail("NO_USER");
        return Out.json(StandInServer.obj("status", "success", "data", loginObject(u)));
    }

    Out register(Req r, String fbId) {
        boolean facebook = fbId.length() > 1;
        String name = r.get("username").trim(), email = r.get("email").trim(), password = r.get("password");
        if (name.length() < 4) return authFail("USERNAME_LENGTH_IMPROPER");
        if (byName(name) != null) return authFail("USERNAME_ALREADY_IN_USE");
        if (!EMAIL.matcher(email).matches() || (!facebook && password.isEmpty())) return authFail("REG_FAILED");
        if (byEmail(email) != null) return authFail("EMAIL_ALREADY_IN_USE");
        LocalDate dob = parseDob(r.get("dob"));
        if (dob != null && Period.between(dob, LocalDate.now()).getYears() < 13) return authFail("NOT_THIRTEEN_YET");
        Req.FilePart pic = r.files.get("profilepic");
        String picText = r.get("profilepic").trim();
        boolean hasPic = pic != null && pic.data.length > 0;
        if (!hasPic && !(facebook && !picText.isEmpty() && !picText.equals("0"))) return authFail("PROFILE_PIC_MISSING");
        User u = new User();
        u.id = nextUser++;
        u.username = name;
        u.email = email;
        u.password = password;
        u.fbId = fbId;
        u.active = facebook;
        u.since = now();
        u.dob = r.get("dob");
        String g = r.get("gender").trim().toLowerCase(Locale.ROOT);
        u.gender = g.startsWith("f") ? "F" : "M";
        if (hasPic) {
            u.avatar = "u" + u.id + "_" + System.currentTimeMillis() + "." + ext(pic.data, pic.filename);
            files.put("avatars/" + u.avatar, pic.data);
        } else if (files.containsKey("avatars/" + picText)) {
            u.avatar = picText;
        }
        users.put(u.id, u);
        return Out.json(StandInServer.obj("status", "success", "data", loginObject(u)));
    }

    static LocalDate parseDob(String s) {
        try {
            return LocalDate.parse(s.trim(), DateTimeFormatter.ofPattern("M/d/yyyy"));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The flat user object, for an activated account only; otherwise "fail". */
    Out login(Req r) {
        User u = credentials(r);
        return u != null && u.active ? Out.json(loginObject(u)) : Out.text("fail");
    }

    /** GET /activate?email=... (or username=...): stands in for the link in the activation e-mail. */
    Out activate(Req r) {
        User u = byEmail(r.get("email"));
        if (u == null) u = byName(r.get("username"));
        if (u == null) return Out.of(404, "text/html; charset=UTF-8",
                "<html><body><p>No such account.</p></body></html>".getBytes(StandardCharsets.UTF_8));
        u.active = true;
        return Out.of(200, "text/html; charset=UTF-8", ("<html><body><p>Account " + html(u.username)
                + " activated.</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    Out forgetPassword(Req r) {
        User u = byEmail(r.get("email"));
        if (u == null) return Out.text("false1");
        if (u.fbId.length() > 1) return Out.text("facebookuser");
        return Out.text("true");
    }

    Out changePassword(Req r) {
        User u = users.get(uid(r));
        if (u == null || !u.password.equals(r.get("oldpassword")) || r.get("password").isEmpty()) return tf(false);
        u.password = r.get("password");
        return tf(true);
    }

    Out notificationSetting(Req r) {
        User u = users.get(uid(r));
        if (u == null) return tf(false);
        for (String k : new String[] {"daily", "main", "follow"}) if (r.has(k)) u.settings.put(k, r.get(k));
        return tf(true);
    }

    Out registerDevice(Req r) {
        User u = users.get(uid(r));
        String token = r.any("regid");
        if (u == null || token.isEmpty()) return tf(false);
        u.deviceToken = token;
        return tf(true);
    }

    Out userDetails(Req r) {
        int id = r.num("profile_userid");
        User u = users.get(id != 0 ? id : uid(r));
        if (u == null) return Out.text("fail");
        int viewer = uid(r);
        Map<String, Object> row = StandInServer.obj("id", s(u.id), "username", u.username, "email", u.email,
                "since_member", DAY.format(Instant.ofEpochSecond(u.since)), "image_url", u.avatar,
                "follower_count", followers(u.id).size(), "following_count", following(u.id).size(),
                "superfan", "0", "superfan_date", "", "gender", u.gender,
                "follow_status", isFollowing(viewer, u.id) ? "1" : "0");
        row.put("notification_settings", new LinkedHashMap<>(u.settings));   // as notificationsetting stored them
        return Out.json(StandInServer.obj("data", List.of(row)));
    }

    // ---------------------------------------------------------------- image lists

    static Map<String, Object> envelope(int total, List<?> rows) {
        return StandInServer.obj("total_count", total, "data", rows);
    }

    /** Pictures newest first (by publish time), leaving out those the viewer buried. */
    List<Img> newest(int viewer) {
        Set<Integer> hidden = buried.getOrDefault(viewer, Set.of());
        List<Img> list = new ArrayList<>();
        for (Img im : images.values()) if (!hidden.contains(im.id)) list.add(im);
        list.sort(Comparator.comparingLong((Img im) -> im.published).thenComparingInt(im -> im.id).reversed());
        return list;
    }

    /**
     * The image lists: WebServiceSocket's, paged by shown_ids, and ImageListResponse's, paged by page
     * number. A profile's lists are of profile_userid when it is sent, else of the requesting user.
     */
    Out imageList(String action, Req r) {
        int viewer = uid(r), owner = r.num("profile_userid") != 0 ? r.num("profile_userid") : viewer;
        List<Map<String, Object>> src = new ArrayList<>();   // full rows, in answer order
        switch (action) {
            case "search": {
                String w = r.get("search").trim().toLowerCase(Locale.ROOT);
                if (w.isEmpty()) break;
                for (Img im : newest(viewer)) {
                    Cat c = cat(im.categoryId);
                    String hay = (im.description + "\n" + im.attribution + "\n" + users.get(im.userId).username
                            + "\n" + (c == null ? "" : c.name)).toLowerCase(Locale.ROOT);
                    if (hay.contains(w)) src.add(row(im, viewer, false));
                }
                break;
            }
            case "feed": {
                int cat = r.num("categoryid"), type = r.num("feedtype");
                User u = users.get(viewer);
                for (Img im : newest(viewer)) {
                    if (cat != 0 && im.categoryId != cat) continue;
                    if (type == 3 && !isFollowing(viewer, im.userId)) continue;   // following
                    if (type != 2 && type != 3 && cat == 0 && u != null && !u.subscriptions.isEmpty()
                            && !u.subscriptions.contains(im.categoryId)) continue;   // main: subscribed categories
                    src.add(row(im, viewer, false));
                }
                break;
            }
            case "getlollive": {
                for (Img im : newest(viewer)) {
                    Mark v = votes.getOrDefault(im.id, Map.of()).get(viewer);
                    if (v == null || v.value == 0) src.add(row(im, viewer, false));
                }
                break;
            }
            case "images_uploadedbyuser":
                for (Img im : newest(0)) if (im.userId == owner) src.add(row(im, viewer, true));
                break;
            case "getcommentslist": {
                Map<Integer, Cmt> latest = new LinkedHashMap<>();   // picture -> the user's latest comment
                List<Cmt> mine = new ArrayList<>();
                for (Cmt c : comments.values()) if (c.userId == owner) mine.add(c);
                mine.sort(Comparator.comparingLong((Cmt c) -> c.created).thenComparingInt(c -> c.id).reversed());
                for (Cmt c : mine) latest.putIfAbsent(c.imageId, c);
                for (Cmt c : latest.values()) {
                    Map<String, Object> row = row(images.get(c.imageId), viewer, true);
                    row.put("comment", c.text);
                    row.put("commentid", s(c.id));
                    src.add(row);
                }
                break;
            }
            case "getlikelist":
                for (Map.Entry<Integer, Mark> e : byTime(likedBy(owner))) {
                    Map<String, Object> row = row(images.get(e.getKey()), viewer, true);
                    row.put("likeid", s(e.getValue().id));
                    src.add(row);
                }
                break;
            case "getfavoriteslist":
                for (Map.Entry<Integer, Mark> e : byTime(favs.getOrDefault(viewer, Map.of()))) {
                    Map<String, Object> row = row(images.get(e.getKey()), viewer, false);
                    row.put("favoriteid", s(e.getValue().id));
                    src.add(row);
                }
                break;
            default:
                break;
        }
        if (r.has("page") && !r.has("shown_ids")) {   // ImageListResponse: page 1 (or 0) is the first
            int from = Math.max(0, r.num("page") - 1) * BATCH;
            return Out.json(envelope(src.size(), src.subList(Math.min(from, src.size()), Math.min(from + BATCH, src.size()))));
        }
        Set<Integer> shown = ids(r.get("shown_ids"));
        src.removeIf(row -> shown.contains(Integer.parseInt((String) row.get("id"))));
        return Out.json(envelope(src.size(), src.subList(0, Math.min(BATCH, src.size()))));
    }

    Map<Integer, Mark> likedBy(int user) {
        Map<Integer, Mark> m = new HashMap<>();
        for (Map.Entry<Integer, Map<Integer, Mark>> e : votes.entrySet()) {
            Mark v = e.getValue().get(user);
            if (v != null && v.value > 0) m.put(e.getKey(), v);
        }
        return m;
    }

    /** Entries newest first. */
    static List<Map.Entry<Integer, Mark>> byTime(Map<Integer, Mark> m) {
        List<Map.Entry<Integer, Mark>> list = new ArrayList<>(m.entrySet());
        list.sort(Comparator.comparingLong((Map.Entry<Integer, Mark> e) -> e.getValue().time)
                .thenComparingInt(e -> e.getValue().id).reversed());
        return list;
    }

    static Set<Integer> ids(String csv) {
        Set<Integer> set = new HashSet<>();
        for (String p : csv.split(",")) {
            try {
                set.add(Integer.parseInt(p.trim()));
            } catch (NumberFormatException e) {
                // not an id
            }
        }
        return set;
    }

    /** One picture in the shape both image-list parsers read. */
    Map<String, Object> row(Img im, int viewer, boolean textAgo) {
        User up = users.get(im.userId);
        Cat c = cat(im.categoryId);
        int total = 0, rated = 0;
        for (Mark v : votes.getOrDefault(im.id, Map.of()).values()) {
            total += v.value;
            if (v.value != 0) rated++;
        }
        Mark mine = votes.getOrDefault(im.id, Map.of()).get(viewer);
        String id = s(im.id);
        return StandInServer.obj("id", id, "pictureid", id, "imageid", id, "description", im.description,
                "comment", "", "categoryid", s(im.categoryId), "categoryname", c == null ? "" : c.name,
                "userid", s(im.userId), "username", up.username, "image_url", up.avatar, "imageurl", im.file,
                "content_type", im.contentType, "rate", s(total), "numberofrate", s(rated),
                "numberofdownload", s(im.downloads), "numberofcomment", s(im.comments),
                "total_votes", s(total), "vote_value", s(mine == null ? 0 : mine.value),
                "createddate", STAMP.format(Instant.ofEpochSecond(im.created)),
                "attribution", im.attribution, "status", "1",
                "publishtime", STAMP.format(Instant.ofEpochSecond(im.published)),
                "appearmainapp", "1", "publishonprofile", "Y",
                "timeago", textAgo ? ago(im.published) : s(im.published),
                "follow_status", isFollowing(viewer, im.userId) ? "1" : "0", "r_rated", im.rRated,
                "commentid", "", "likeid", "", "favoriteid", "");
    }

    Out getImage(Req r) {
        Img im = images.get(r.num("picture_id"));
        return Out.json(im == null ? envelope(0, List.of()) : envelope(1, List.of(row(im, uid(r), false))));
    }

    // ---------------------------------------------------------------- actions on pictures

    /** Stores a user's vote on a picture (-1, 0 = none, 1); false if the user or picture is unknown. */
    boolean vote(int user, int picture, int value) {
        if (!users.containsKey(user) || !images.containsKey(picture)) return false;
        Map<Integer, Mark> m = votes.computeIfAbsent(picture, k -> new LinkedHashMap<>());
        if (value == 0) m.remove(user);
        else m.put(user, new Mark(nextMark++, Integer.signum(value), now()));
        return true;
    }

    Out makeVote(Req r) {
        int picture = r.num("pictureid");
        if (!vote(uid(r), picture, r.num("vote"))) return Out.json(StandInServer.obj("status", "fail"));
        int total = 0;
        for (Mark v : votes.getOrDefault(picture, Map.of()).values()) total += v.value;
        return Out.json(StandInServer.obj("status", "success", "total_votes", total));
    }

    Out favorite(Req r, boolean add) {
        int user = uid(r), picture = r.num("pictureid");
        if (!users.containsKey(user) || (add && !images.containsKey(picture))) return tf(false);
        Map<Integer, Mark> m = favs.computeIfAbsent(user, k -> new LinkedHashMap<>());
        if (!add) m.remove(picture);
        else if (!m.containsKey(picture)) m.put(picture, new Mark(nextMark++, 1, now()));
        return tf(true);
    }

    /** The upload: the file part "image" becomes a new picture of that user. */
    Out upload(Req r) {
        User u = users.get(uid(r));
        Req.FilePart f = r.files.get("image");
        Cat c = cat(r.num("categoryid"));
        String why = u == null ? "NO_USER" : f == null || f.data.length == 0 ? "NO_IMAGE" : c == null ? "NO_CATEGORY" : null;
        if (why != null) return Out.json(StandInServer.obj("status", "fail", "reason", why));
        Img im = new Img();
        im.id = nextImg++;
        im.userId = u.id;
        im.categoryId = c.id;
        im.description = r.get("description");
        im.attribution = r.any("attribution").isEmpty() ? u.username : r.get("attribution");
        im.rRated = r.get("r_rated").equalsIgnoreCase("Y") ? "Y" : "N";
        im.watermark = r.get("watermark");
        im.isEdited = r.get("isEdited");
        String ext = ext(f.data, f.filename);
        im.contentType = ext.equals("gif") ? "gif" : "picture";
        im.file = "p" + im.id + "_" + System.currentTimeMillis() + "." + ext;
        im.created = im.published = now();
        files.put("media/" + im.file, f.data);
        files.put("thumbs/" + im.file, f.data);   // the thumbnail is a copy of the full file
        images.put(im.id, im);
        return Out.json(StandInServer.obj("status", "success", "pictureid", s(im.id), "imageurl", im.file));
    }

    Out download(Req r) {
        Img im = images.get(r.num("id"));
        return im == null ? Out.text(404, "not found") : file("media/" + im.file);
    }

    Out countDownload(Req r) {
        Img im = images.get(r.num("pictureid"));
        if (im == null) return tf(false);
        im.downloads++;
        return tf(true);
    }

    /** media/<file>, media/thumbs/<file>, media/avatars/<file>, media/avatars/large/<file>. */
    Out media(String rest) {
        if (rest.startsWith("thumbs/")) return file(rest);
        if (rest.startsWith("avatars/large/")) return file("avatars/" + rest.substring("avatars/large/".length()));
        if (rest.startsWith("avatars/")) return file(rest);
        return file("media/" + rest);
    }

    Out file(String key) {
        byte[] data = files.get(key);
        if (data == null) return Out.text(404, "not found");
        String ext = ext(data, key);
        return Out.of(200, ext.equals("gif") ? "image/gif" : ext.equals("png") ? "image/png" : "image/jpeg", data);
    }

    /** "gif", "png" or "jpg", from the magic bytes, else from the file name. */
    static String ext(byte[] d, String name) {
        if (d.length >= 4 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F' && d[3] == '8') return "gif";
        if (d.length >= 4 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "png";
        if (d.length >= 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) return "jpg";
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return n.endsWith(".gif") ? "gif" : n.endsWith(".png") ? "png" : "jpg";
    }

    // ---------------------------------------------------------------- comments

    Map<String, Object> comment(Cmt c, int viewer) {
        User u = users.get(c.userId);
        int total = 0;
        Map<Integer, Integer> cv = commentVotes.getOrDefault(c.id, Map.of());
        for (int v : cv.values()) total += v;
        return StandInServer.obj("p_id", s(c.id), "id", s(c.userId), "username", u.username, "imageurl", u.avatar,
                "comment", c.text, "date_created", ago(c.created), "votes", total,
                "vote_status", s(cv.getOrDefault(viewer, 0)), "num_of_comments", s(c.replies));
    }

    int score(Cmt c) {
        int total = 0;
        for (int v : commentVotes.getOrDefault(c.id, Map.of()).values()) total += v;
        return total;
    }

    /** Top-level comments of image_id, or the replies of parent_comment_id. */
    Out getComments(Req r) {
        int viewer = uid(r), parent = r.num("parent_comment_id"), picture = r.num("image_id");
        Set<Integer> shown = ids(r.get("shown_ids"));
        List<Cmt> list = new ArrayList<>();
        for (Cmt c : comments.values()) {
            boolean wanted = parent > 0 ? c.parentId == parent : c.parentId == 0 && c.imageId == picture;
            if (wanted && !shown.contains(c.id)) list.add(c);
        }
        Comparator<Cmt> newest = Comparator.comparingLong((Cmt c) -> c.created).thenComparingInt(c -> c.id).reversed();
        int sort = r.has("sortby") ? r.num("sortby") : 2;
        list.sort(sort == 0 ? newest : sort == 1 ? newest.reversed()
                : Comparator.comparingInt((Cmt c) -> -score(c)).thenComparing(newest));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Cmt c : list.subList(0, Math.min(COMMENT_BATCH, list.size()))) out.add(comment(c, viewer));
        return Out.json(StandInServer.obj("comments", out, "parent_id", parent > 0 ? s(parent) : null));
    }

    /** A comment: replyto=0 with image_id, or replyto=<p_id> with image_id=0 (a reply to a reply joins its thread). */
    Out postComment(Req r) {
        User u = users.get(uid(r));
        Cmt parent = comments.get(r.num("replyto"));
        if (parent != null && parent.parentId != 0) parent = comments.get(parent.parentId);
        Img im = images.get(parent != null ? parent.imageId : r.num("image_id"));
        String text = r.get("comment");
        if (u == null || im == null || text.trim().isEmpty() || (parent == null && r.num("replyto") != 0)) {
            return Out.json(StandInServer.obj("status", "fail"));
        }
        Cmt c = new Cmt();
        c.id = nextCmt++;
        c.imageId = im.id;
        c.parentId = parent == null ? 0 : parent.id;
        c.userId = u.id;
        c.text = text;
        c.created = now();
        comments.put(c.id, c);
        im.comments++;
        if (parent != null) parent.replies++;
        return Out.json(StandInServer.obj("status", "success", "comment", comment(c, u.id)));
    }

    /** A comment vote: the vote the row now shows: 0 clears, else sets. */
    Out commentVote(Req r) {
        int user = uid(r), id = r.num("comment_id"), v = Integer.signum(r.num("vote"));
        if (!users.containsKey(user) || !comments.containsKey(id)) return Out.json(StandInServer.obj("status", "fail"));
        Map<Integer, Integer> m = commentVotes.computeIfAbsent(id, k -> new HashMap<>());
        if (v == 0) m.remove(user);
        else m.put(user, v);
        return Out.json(StandInServer.obj("status", "success", "votes", score(comments.get(id))));
    }

    // ---------------------------------------------------------------- users and the social graph

    boolean isFollowing(int follower, int followed) {
        return follows.getOrDefault(follower, Map.of()).containsKey(followed);
    }

    /** Adds or removes a follow/block from one user to another; false if either is unknown or the same. */
    boolean mark(Map<Integer, Map<Integer, Mark>> rel, int from, int to, boolean add) {
        if (!users.containsKey(from) || !users.containsKey(to) || from == to) return false;
        Map<Integer, Mark> m = rel.computeIfAbsent(from, k -> new LinkedHashMap<>());
        if (!add) m.remove(to);
        else if (!m.containsKey(to)) m.put(to, new Mark(nextMark++, 1, now()));
        return true;
    }

    List<User> marked(Map<Integer, Map<Integer, Mark>> rel, int from) {
        List<User> list = new ArrayList<>();
        for (Map.Entry<Integer, Mark> e : byTime(rel.getOrDefault(from, Map.of()))) list.add(users.get(e.getKey()));
        return list;
    }

    List<User> following(int user) {
        return marked(follows, user);
    }

    List<User> followers(int user) {
        Map<Integer, Mark> m = new HashMap<>();
        for (Map.Entry<Integer, Map<Integer, Mark>> e : follows.entrySet()) {
            Mark f = e.getValue().get(user);
            if (f != null) m.put(e.getKey(), f);
        }
        List<User> list = new ArrayList<>();
        for (Map.Entry<Integer, Mark> e : byTime(m)) list.add(users.get(e.getKey()));
        return list;
    }

    List<User> likers(int picture) {
        Map<Integer, Mark> m = new HashMap<>();
        for (Map.Entry<Integer, Mark> e : votes.getOrDefault(picture, Map.of()).entrySet()) {
            if (e.getValue().value > 0) m.put(e.getKey(), e.getValue());
        }
        List<User> list = new ArrayList<>();
        for (Map.Entry<Integer, Mark> e : byTime(m)) list.add(users.get(e.getKey()));
        return list;
    }

    List<User> searchPeople(String word) {
        String w = word.trim().toLowerCase(Locale.ROOT);
        List<User> list = new ArrayList<>();
        if (!w.isEmpty()) for (User u : users.values()) if (u.username.toLowerCase(Locale.ROOT).contains(w)) list.add(u);
        return list;
    }

    /** A page of a user list; like_id and followerid carry the row's user id, which the *ids lists exclude. */
    Out userList(List<User> all, String shownCsv) {
        Set<Integer> shown = ids(shownCsv);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (User u : all) {
            if (shown.contains(u.id)) continue;
            rows.add(StandInServer.obj("userid", s(u.id), "user_name", u.username, "image_url", u.avatar,
                    "gender", u.gender, "like_id", s(u.id), "followerid", s(u.id)));
        }
        return Out.json(envelope(rows.size(), rows.subList(0, Math.min(BATCH, rows.size()))));
    }

    // ---------------------------------------------------------------- categories, reports

    Cat cat(int id) {
        for (Cat c : cats) if (c.id == id) return c;
        return null;
    }

    Out categoryList() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Cat c : cats) {
            list.add(StandInServer.obj("id", s(c.id), "userid", "0", "name", c.name, "weight", s(c.weight),
                    "imageurl", c.imageurl, "enable_upload", c.enableUpload));
        }
        return Out.json(list);
    }

    /** subscribe_categoryids "1:3:30" replaces the user's subscriptions. */
    Out subscribe(Req r) {
        User u = users.get(uid(r));
        if (u == null) return tf(false);
        u.subscriptions.clear();
        for (String p : r.get("subscribe_categoryids").split(":")) {
            try {
                if (cat(Integer.parseInt(p.trim())) != null) u.subscriptions.add(Integer.parseInt(p.trim()));
            } catch (NumberFormatException e) {
                // not an id
            }
        }
        return tf(true);
    }

    /** G: stores the report; blury_image also hides the picture from that user's lists. */
    Out report(String action, Req r) {
        boolean user = action.equals("report_user") || action.equals("report_profile_image");
        String target = user ? r.get("to_userid") : r.get("pictureid");
        if (target.trim().isEmpty() || (action.equals("report_user") && !users.containsKey(r.num("to_userid")))) {
            return tf(false);
        }
        Map<String, Object> rep = StandInServer.obj("kind", action, "time", now());
        for (Map.Entry<String, List<String>> e : r.fields.entrySet()) rep.put(e.getKey(), r.get(e.getKey()));
        reports.add(rep);
        if (action.equals("blury_image") && users.containsKey(r.num("userid")) && images.containsKey(r.num("pictureid"))) {
            buried.computeIfAbsent(r.num("userid"), k -> new HashSet<>()).add(r.num("pictureid"));
        }
        return tf(true);
    }

    // ---------------------------------------------------------------- small helpers

    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String s(long n) {
        return String.valueOf(n);
    }

    /** Display text for a past time: "just now", "5 minutes ago", ... or the date after 30 days. */
    static String ago(long t) {
        long d = Math.max(0, now() - t);
        if (d < 60) return "just now";
        long[] steps = {3600, 86400, 30L * 86400};
        long[] units = {60, 3600, 86400};
        String[] names = {"minute", "hour", "day"};
        for (int i = 0; i < steps.length; i++) {
            if (d < steps[i]) {
                long n = d / units[i];
                return n + " " + names[i] + (n == 1 ? "" : "s") + " ago";
            }
        }
        return DAY.format(Instant.ofEpochSecond(t));
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
