// Stand-in, for the app's tests and start, for the servers the app calls: the Hacker News site
// (news.ycombinator.com), the Algolia HN search API (hn.algolia.com/api/v1/search[_by_date]), the app's
// notification server (notify, unnotify, status, enablenotifications, disablenotifications) and favicon /
// avatar images. One JDK HttpServer on 127.0.0.1; the app sends those hosts' requests here (system property
// hack.server) keeping path and query, so routing looks at those only. State is in memory (Store), seeded
// from stubs/server/seed.json; every page is computed from it (Pages, Search).
package stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import stubs.server.Store.Item;
import stubs.server.Store.User;

public final class StubServer {
    /** HN's bare error answer, which the app treats as "Sorry" (short body containing it). */
    public static final String SORRY = "Sorry.";
    /** HN's answer to posting too fast (.admin "Please slow down"). */
    public static final String SLOW_DOWN = "<html><body><table><tr><td class=\"admin\">You're posting too fast. Please slow down. Thanks.</td></tr></table></body></html>";

    private static final Queue<Object[]> failures = new ConcurrentLinkedQueue<>(); // {route prefix or null, status, body}
    private static final Comparator<Item> NEW = Comparator.comparingLong((Item i) -> -i.time).thenComparingInt(i -> -i.id),
            TOP = Comparator.comparingDouble(i -> -Store.rank(i)), PTS = Comparator.comparingInt(i -> -i.score);
    private static final Set<String> ACCOUNT = Set.of("vote", "fave", "hide", "flag", "vouch", "reply", "comment", "submit", "r", "edit", "xedit");

    private final HttpServer http;
    private final Store st;

    private StubServer(HttpServer http, Store st) { this.http = http; this.st = st; }

    /** A fresh server (fresh state from the seed) on a free loopback port. */
    public static StubServer start() { return start(0, null); }

    public static StubServer start(int port, Path seed) {
        try {
            HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            StubServer s = new StubServer(h, new Store(seed != null ? seed : findSeed()));
            h.createContext("/", s::handle);
            h.start();
            return s;
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    public int port() { return http.getAddress().getPort(); }
    public String url() { return "http://127.0.0.1:" + port() + "/"; }
    public void stop() { http.stop(0); }
    /** The live state: items, users, votes, faves, hidden, flags, vouches, sessions, notification registrations. */
    public Store state() { return st; }
    /** Every request so far: "METHOD /path?query" and, for a body, " body". */
    public List<String> requests() { synchronized (st.log) { return new ArrayList<>(st.log); } }

    /** The next request (images aside) answers 200 with this body instead of being handled. */
    public static void failNext(String body) { failNext(null, 200, body); }
    /** The next request whose path starts with route ("vote", "news", "api/v1/search"; null: any) answers status and body. */
    public static void failNext(String route, int status, String body) { failures.add(new Object[]{route, status, body}); }
    public static void clearFailures() { failures.clear(); }
    /** HN's "Get back to work!" page. */
    public static String rateLimitPage() { return Pages.rateLimit(); }
    /** While on, every HN page answers the "Get back to work!" page. */
    public void setRateLimited(boolean on) { st.rateLimited = on; }

    /** Logs in as the login form does: the cookie pair "user=NAME&TOKEN", or null for a bad login. */
    public synchronized String login(String user, String pw) {
        User u = st.user(user);
        return u != null && u.pw.equals(pw) ? "user=" + user + "&" + st.newSession(user) : null;
    }

    public static void main(String[] args) {
        System.out.println("stand-in server at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 0, null).url());
    }

    static Path findSeed() {
        if (System.getProperty("stub.seed") != null) return Paths.get(System.getProperty("stub.seed"));
        List<Path> starts = new ArrayList<>(List.of(Paths.get("").toAbsolutePath()));
        try { starts.add(Paths.get(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())); } catch (Exception ignored) { }
        for (Path p : starts)
            for (; p != null; p = p.getParent()) if (Files.exists(p.resolve("stubs/server/seed.json"))) return p.resolve("stubs/server/seed.json");
        throw new IllegalStateException("stubs/server/seed.json not found (set -Dstub.seed=...)");
    }

    // ---- HTTP ----

    static final class Resp {
        final int status;
        byte[] body;
        String type = "text/html; charset=utf-8", location, cookie;
        Resp(int status, String body) { this.status = status; this.body = body.getBytes(StandardCharsets.UTF_8); }
    }

    static Resp ok(String body) { return new Resp(200, body); }

    private void handle(HttpExchange ex) throws IOException {
        Resp r;
        try { synchronized (this) { r = route(ex); } } catch (Exception e) { e.printStackTrace(); r = new Resp(500, "Internal error: " + e); }
        ex.getResponseHeaders().set("Content-Type", r.type);
        if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
        if (r.cookie != null) ex.getResponseHeaders().set("Set-Cookie", r.cookie);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (var os = ex.getResponseBody()) { os.write(r.body); }
    }

    static Map<String, String> parse(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : Objects.toString(s, "").split("&")) {
            int e = kv.indexOf('=');
            if (!kv.isEmpty()) m.putIfAbsent(dec(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : dec(kv.substring(e + 1)));
        }
        return m;
    }

    static String dec(String s) { try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; } }

    /** 302 to a path of this server (as HN does after actions and posts), fragment dropped. */
    private Resp redirect(HttpExchange ex, String to) {
        Resp r = new Resp(302, "");
        r.location = "http://" + Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Host"), "127.0.0.1:" + port()) + "/" + to.replaceFirst("^/+", "").replaceFirst("#.*", "");
        return r;
    }

    static Resp json(Object o) { Resp r = ok(o instanceof String ? (String) o : new Gson().toJson(o)); r.type = "application/json; charset=utf-8"; return r; }

    private Resp route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath().replaceFirst("^/+", ""), raw = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> q = parse(raw);
        parse(body).forEach(q::putIfAbsent);
        st.log.add(method + " /" + path + (raw == null ? "" : "?" + raw) + (body.isEmpty() ? "" : " " + body));
        // Every image path, favicon or avatar, gets a generated 32x32 square in a colour taken
        // from the path, never the site's real icon.
        if (isImage(path)) { Resp r = ok(""); r.body = png(path); r.type = "image/png"; return r; }
        for (Object[] f : failures)
            if (f[0] == null || path.startsWith((String) f[0])) { failures.remove(f); return new Resp((Integer) f[1], (String) f[2]); }

        switch (path) { // the notification server and the search API
            case "notify": st.notifyTokens.put(q.get("repliesto"), q.get("notificationtoken")); return json(Map.of("ok", true));
            case "unnotify": st.notifyTokens.remove(q.get("repliesto")); return json(Map.of("ok", true));
            case "enablenotifications": case "disablenotifications":
                st.itemNotifications.put(q.get("itemid"), path.startsWith("enable"));
                return json(Map.of("ok", true));
            case "status": return json(Map.of("lastFetchAt", System.currentTimeMillis(), "registrations", st.notifyTokens, "items", st.itemNotifications));
            case "api/v1/search": case "api/v1/search_by_date": {
                List<Item> front = news(null);
                return json(Search.answer(st, q, path.endsWith("date"), front.subList(0, Math.min(30, front.size()))));
            }
            default:
        }
        if (st.rateLimited) return ok(Pages.rateLimit());
        String me = st.userFromCookie(ex.getRequestHeaders().getFirst("Cookie")), list = path.isEmpty() ? "news" : path, here = list + (raw == null ? "" : "?" + raw);
        Pages pg = new Pages(st, me, here);
        int p = Math.max(1, Search.intOr(q.get("p"), 1));
        String more = list + "?" + (raw == null ? "" : Arrays.stream(raw.split("&")).filter(s -> !s.startsWith("p=") && !s.isEmpty()).map(s -> s + "&").collect(Collectors.joining())) + "p=" + (p + 1);
        String id = q.getOrDefault("id", ""), go = q.getOrDefault("goto", "news");
        Item item = st.item(Search.intOr(id, -1));
        Set<Integer> hid = me == null ? Set.of() : st.set(st.hidden, me);
        java.util.function.BiFunction<String, List<Item>, Resp> stories = (t, l) -> ok(pg.list(t, l, p, more, false, false)),
                comments = (t, l) -> ok(pg.list(t, l, p, more, true, false));
        Predicate<Item> any = i -> true, shown = i -> !hid.contains(i.id), story = shown.and(i -> !"job".equals(i.type));
        switch (list) {
            case "news": case "classic": return stories.apply("Hacker News", news(me));
            case "newest": return stories.apply("New Links", sorted(false, story, NEW));
            // best orders every story of any age by points, whereas HN's best page keeps to recent
            // links.
            case "best": return stories.apply("Top Links", sorted(false, story, PTS));
            case "active": return stories.apply("Active", sorted(false, story, Comparator.comparingInt(i -> -st.descendants(i.id))));
            case "ask": case "asknew": return stories.apply("Ask", sorted(false, story.and(i -> i.title.startsWith("Ask HN")), list.equals("ask") ? TOP : NEW));
            case "show": case "shownew": return stories.apply("Show", sorted(false, story.and(i -> i.title.startsWith("Show HN")), list.equals("show") ? TOP : NEW));
            case "launches": return stories.apply("Launches", sorted(false, story.and(i -> i.title.startsWith("Launch HN")), NEW));
            case "jobs": return stories.apply("Jobs", sorted(false, i -> "job".equals(i.type), NEW));
            case "noobstories": return stories.apply("New Accounts", sorted(false, story.and(i -> st.noob(i.by)), NEW));
            case "pool": case "invited": return stories.apply("Second Chance", sorted(false, story.and(i -> i.score < 20), list.equals("pool") ? NEW : TOP));
            case "front": {
                String day = q.getOrDefault("day", Pages.day(Store.now() - 86400));
                return stories.apply(day, sorted(false, story.and(i -> Pages.day(i.time).equals(day)), PTS));
            }
            case "from": return stories.apply("Submissions from " + q.get("site"), sorted(false, i -> q.getOrDefault("site", "").equals(Store.site(i)), NEW));
            case "over": return stories.apply("Over", sorted(false, story.and(i -> i.score > Search.intOr(q.get("points"), 0)), NEW));
            case "submitted": return st.user(id) == null ? ok("No such user.") : stories.apply(id + "'s submissions", sorted(false, i -> id.equals(i.by), NEW));
            case "newcomments": return comments.apply("New Comments", sorted(true, any, NEW));
            case "bestcomments": return comments.apply("Best Comments", sorted(true, any, PTS));
            case "noobcomments": return comments.apply("New Account Comments", sorted(true, i -> st.noob(i.by), NEW));
            case "threads": return st.user(id) == null ? ok("No such user.") : ok(pg.list(id + "'s comments", sorted(true, i -> id.equals(i.by), NEW), p, more, true, true));
            case "favorites": case "upvoted": case "hidden": { // newest first; upvoted and hidden only for oneself
                String who = list.equals("hidden") ? me : id;
                if (st.user(who) == null) return ok(who == null ? pg.login("You have to be logged in.", here) : "No such user.");
                if (!list.equals("favorites") && !who.equals(me)) return ok(pg.message("Can't display that."));
                List<Integer> ids = new ArrayList<>(list.equals("upvoted") ? st.votes.getOrDefault(who, Map.of()).entrySet().stream().filter(e -> e.getValue() > 0)
                        .map(Map.Entry::getKey).sorted().collect(Collectors.toList()) : st.set(list.equals("hidden") ? st.hidden : st.faves, who));
                Collections.reverse(ids);
                boolean cm = "t".equals(q.get("comments"));
                return ok(pg.list(list + " of " + who, ids.stream().map(st::item).filter(i -> i != null && i.isComment() == cm).collect(Collectors.toList()), p, more, cm, false));
            }
            case "item": return ok(item == null ? "No such item." : pg.item(item));
            case "context": return item == null ? ok("No such item.") : redirect(ex, "item?id=" + st.root(item).id);
            case "user": return ok(st.user(id) == null ? "No such user." : pg.user(st.user(id)));
            case "leaders": return ok(pg.leaders(st.users.values().stream().sorted(Comparator.comparingInt(u -> -u.karma)).collect(Collectors.toList())));
            case "login": {
                if (!method.equals("POST")) return ok(pg.login(null, go));
                String acct = q.getOrDefault("acct", "").trim(), pw = q.getOrDefault("pw", "");
                if ("t".equals(q.get("creating"))) {
                    if (st.user(acct) != null) return ok(pg.login("That username is taken. Please choose another.", go));
                    if (!acct.matches("[A-Za-z0-9_-]{2,15}") || pw.length() < 8) return ok(pg.login("Usernames: 2-15 letters, digits, - or _; passwords: 8 or more characters.", go));
                    User u = new User();
                    u.id = acct; u.pw = pw; u.karma = 1; u.created = Store.now();
                    st.users.put(acct, u);
                }
                String cookie = login(acct, pw);
                if (cookie == null) return ok(pg.login("Bad login.", go));
                Resp r = redirect(ex, go);
                r.cookie = cookie + "; Path=/; Max-Age=31536000";
                return r;
            }
            case "logout": {
                st.sessions.values().removeIf(u -> u.equals(me));
                Resp r = redirect(ex, go);
                r.cookie = "user=; Path=/; Max-Age=0";
                return r;
            }
            default:
        }
        if (!ACCOUNT.contains(path)) return new Resp(404, "Unknown.");
        if (me == null) return ok(pg.login("You have to be logged in to do that.", here)); // every route below needs an account
        if (item == null && !Set.of("comment", "submit", "r").contains(path)) return ok("No such item.");
        switch (path) {
            case "vote": case "fave": case "hide": case "flag": case "vouch": {
                if (!st.auth(me, item.id).equals(q.get("auth"))) return ok(pg.message("Bad request."));
                if (path.equals("vote")) { if (!st.applyVote(me, item.id, q.get("how"))) return ok(pg.message("Can't make that vote.")); }
                else if ((path.equals("flag") || path.equals("vouch")) && me.equals(item.by)) return ok(pg.message("Can't do that to your own item."));
                else {
                    Set<Integer> s = st.set(path.equals("fave") ? st.faves : path.equals("hide") ? st.hidden : path.equals("flag") ? st.flags : st.vouches, me);
                    if ("t".equals(q.get("un"))) s.remove(item.id); else s.add(item.id);
                }
                return redirect(ex, q.getOrDefault("goto", path.equals("fave") ? "favorites?id=" + me : "news"));
            }
            case "reply": return ok(pg.reply(item, q.getOrDefault("goto", "item?id=" + Objects.requireNonNullElse(st.root(item), item).id + "#" + item.id)));
            case "comment": {
                Item parent = st.item(Search.intOr(q.get("parent"), -1));
                if (parent == null) return ok("No such item.");
                if (!st.hmac(me, "" + parent.id).equals(q.get("hmac"))) return ok(pg.message("Unknown or expired link."));
                if (q.getOrDefault("text", "").isBlank()) return ok(pg.message("Please enter some text."));
                st.add("comment", me, parent.id, null, null, Store.toHtml(q.get("text")));
                return redirect(ex, q.getOrDefault("goto", "item?id=" + parent.id));
            }
            case "submit": return ok(pg.submit(null));
            case "r": {
                String title = q.getOrDefault("title", "").trim(), url = q.getOrDefault("url", "").trim(), text = q.getOrDefault("text", "").trim();
                if (!st.hmac(me, "submit").equals(q.get("fnid"))) return ok(pg.message("Unknown or expired link."));
                if (title.isEmpty() || title.length() > 80) return ok(pg.submit(title.isEmpty() ? "Please enter a title." : "Please make title < 80 characters."));
                Optional<Item> dup = st.all(false).stream().filter(i -> !url.isEmpty() && url.equals(i.url)).findFirst();
                if (dup.isPresent()) return redirect(ex, "item?id=" + dup.get().id);
                st.add("story", me, 0, title, url.isEmpty() ? null : url, text.isEmpty() ? null : Store.toHtml(text));
                return redirect(ex, "newest");
            }
            default: { // edit, xedit: own items for two hours
                if (!pg.editable(item)) return ok(pg.message("Can't edit that."));
                if (path.equals("edit")) return ok(pg.edit(item));
                if (!st.hmac(me, "edit" + item.id).equals(q.get("hmac"))) return ok(pg.message("Unknown or expired link."));
                if (!q.getOrDefault("text", "").isBlank()) item.text = Store.toHtml(q.get("text"));
                else if (!item.isComment() && q.containsKey("text")) item.text = null;
                if (!item.isComment() && !q.getOrDefault("title", "").isBlank()) item.title = q.get("title").trim();
                return redirect(ex, "item?id=" + item.id);
            }
        }
    }

    /** The front page: stories and jobs by HN's rank, less those the user hid. */
    private List<Item> news(String me) {
        Set<Integer> hid = me == null ? Set.of() : st.set(st.hidden, me);
        return sorted(false, i -> !hid.contains(i.id), TOP);
    }

    private List<Item> sorted(boolean comments, Predicate<Item> keep, Comparator<Item> order) {
        return st.all(comments).stream().filter(keep).sorted(order).collect(Collectors.toList());
    }

    /** Favicons and avatars: image file names, favicon services (/favicon..., /s2/favicons) and bare domains. */
    static boolean isImage(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        return p.matches(".*\\.(ico|png|jpe?g|gif|svg|webp)|(favicon|s2/|avatar).*") || (p.split("/")[0].contains(".") && !p.endsWith(".html"));
    }

    /** A generated 32x32 PNG: a colour from the path with a white square. */
    static byte[] png(String path) throws IOException {
        BufferedImage im = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 32; x++) im.setRGB(x, y, x > 9 && x < 22 && y > 9 && y < 22 ? 0xffffff : path.hashCode() & 0x7f7f7f | 0x303030);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(im, "png", out);
        return out.toByteArray();
    }
}
