// Stand-in (for the app's tests and start) for the state behind news.ycombinator.com, hn.algolia.com and the
// app's notification server: users, items, votes, favorites, hidden, flags, vouches, sessions and
// notification registrations, in memory, seeded from stubs/server/seed.json.
package stubs.server;

import com.google.gson.Gson;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.*;
import java.util.stream.Collectors;

public final class Store {
    public static final class User { public String id, pw, about; public int karma, days; public long created; }

    public static final class Item {
        public int id, parent, score, ago; // ago: seed only, minutes before start
        public String type, by, title, url, text; // type story, job or comment; text is HN's HTML
        public long time;                         // unix seconds
        public boolean isComment() { return "comment".equals(type); }
    }

    static final class Seed { List<User> users; List<Item> items; }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<Integer, Item> items = new LinkedHashMap<>();
    public final Map<String, String> sessions = new HashMap<>();                 // token -> user
    public final Map<String, Map<Integer, Integer>> votes = new HashMap<>();     // user -> item -> +1/-1
    public final Map<String, Set<Integer>> faves = new HashMap<>(), hidden = new HashMap<>(), flags = new HashMap<>(), vouches = new HashMap<>();
    public final Map<String, String> notifyTokens = new LinkedHashMap<>();      // user -> token (notify/unnotify)
    public final Map<String, Boolean> itemNotifications = new LinkedHashMap<>(); // item id -> enabled
    public final List<String> log = Collections.synchronizedList(new ArrayList<>()); // "METHOD /path?query body"
    public volatile boolean rateLimited; // every HN page answers "Get back to work!"

    Store(Path seed) {
        try {
            Seed s = new Gson().fromJson(Files.readString(seed, StandardCharsets.UTF_8), Seed.class);
            for (User u : s.users) { u.created = now() - u.days * 86400L; users.put(u.id, u); }
            for (Item i : s.items) {
                i.time = now() - i.ago * 60L;
                if (i.type == null) i.type = i.parent != 0 ? "comment" : "story";
                items.put(i.id, i);
            }
        } catch (Exception e) { throw new IllegalStateException("can't read seed " + seed, e); }
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    static String hash(String... parts) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(String.join(":", parts).getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new java.math.BigInteger(1, Arrays.copyOf(d, 20)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** The auth= value of a user's vote/fave/hide/flag/vouch links for an item. */
    public String auth(String user, int id) { return hash("auth", user, "" + id); }
    /** The hmac/fnid of a user's forms (what: parent id, "submit" or "edit" + id). */
    public String hmac(String user, String what) { return hash("hmac", user, what); }
    public Set<Integer> set(Map<String, Set<Integer>> m, String user) { return m.computeIfAbsent(user, k -> new LinkedHashSet<>()); }
    public int vote(String user, int id) { return votes.getOrDefault(user, Map.of()).getOrDefault(id, 0); }
    public Item item(int id) { return items.get(id); }
    public User user(String id) { return id == null ? null : users.get(id); }

    String newSession(String user) {
        String token = hash("session", user, UUID.randomUUID().toString()).substring(0, 24);
        sessions.put(token, user);
        return token;
    }

    /** The user of a Cookie header holding user=NAME&TOKEN, or null. */
    String userFromCookie(String cookie) {
        for (String c : Objects.toString(cookie, "").split(";\\s*")) {
            String[] v = c.startsWith("user=") ? c.substring(5).split("&", 2) : new String[0];
            if (v.length == 2 && v[0].equals(sessions.get(v[1]))) return v[0];
        }
        return null;
    }

    boolean noob(String user) { User u = user(user); return u != null && now() - u.created < 14 * 86400L; }
    /** Flagged while more users flag it than vouch for it. */
    boolean flagged(Item i) { return count(flags, i.id) > count(vouches, i.id); }
    int count(Map<String, Set<Integer>> m, int id) { return (int) m.values().stream().filter(s -> s.contains(id)).count(); }

    List<Item> all(boolean comments) { return items.values().stream().filter(i -> i.isComment() == comments).collect(Collectors.toList()); }
    List<Item> kids(int id) {
        return items.values().stream().filter(i -> i.parent == id).sorted(Comparator.comparingInt((Item i) -> -i.score).thenComparingLong(i -> i.time)).collect(Collectors.toList());
    }
    int descendants(int id) { return kids(id).stream().mapToInt(k -> 1 + descendants(k.id)).sum(); }
    Item root(Item i) { while (i != null && i.isComment()) i = items.get(i.parent); return i; }

    static String site(Item i) {
        return i.url == null ? null : i.url.replaceFirst("^[a-z]+://(www\\.)?", "").replaceFirst("[/?#:].*$", "");
    }

    /** HN's front-page rank: (points - 1) / (hours + 2)^1.8. */
    static double rank(Item i) { return (i.score - 1) / Math.pow((now() - i.time) / 3600.0 + 2, 1.8); }

    Item add(String type, String by, int parent, String title, String url, String text) {
        Item i = new Item();
        i.id = Collections.max(items.keySet()) + 1;
        i.type = type; i.by = by; i.parent = parent; i.title = title; i.url = url; i.text = text; i.time = now(); i.score = 1;
        items.put(i.id, i);
        return i;
    }

    /** Vote how = up, down or un; false where HN refuses (own item, job, second vote, downvote of a story or under 501 karma). */
    boolean applyVote(String user, int id, String how) {
        Item i = items.get(id);
        int old = vote(user, id), v = "up".equals(how) ? 1 : "down".equals(how) ? -1 : "un".equals(how) ? 0 : 9;
        if (i == null || user.equals(i.by) || "job".equals(i.type) || v == 9 || (v != 0 && old != 0)
                || (v == -1 && (!i.isComment() || users.get(user).karma <= 500))) return false;
        if (v == 0) votes.computeIfAbsent(user, k -> new HashMap<>()).remove(id); else votes.computeIfAbsent(user, k -> new HashMap<>()).put(id, v);
        i.score += v - old;
        if (user(i.by) != null) user(i.by).karma += v - old;
        return true;
    }

    /** Text typed in a form to HN's HTML: paragraphs, indented code, *italics*, links. */
    static String toHtml(String raw) {
        StringBuilder sb = new StringBuilder();
        for (String p : raw.replace("\r", "").trim().split("\n\\s*\n")) {
            sb.append(sb.length() > 0 ? "<p>" : "").append(p.startsWith("  ") ? "<pre><code>" + esc(p) + "</code></pre>"
                    : esc(p).replaceAll("\\*([^*\\n]+)\\*", "<i>$1</i>").replaceAll("(https?://[^\\s<]+)", "<a href=\"$1\" rel=\"nofollow\">$1</a>"));
        }
        return sb.toString();
    }

    /** HN's HTML back to the text an edit form shows. */
    static String toRaw(String html) {
        return html == null ? "" : html.replaceAll("(?s)<pre><code>(.*?)</code></pre>", "$1").replace("<p>", "\n\n").replaceAll("</?i>", "*").replaceAll("<[^>]+>", "")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#x27;", "'").replace("&#x2F;", "/").replace("&amp;", "&");
    }

    /**
     * Apostrophes and slashes stay unescaped here, while HN's own text writes them as &#x27; and
     * &#x2F;. toRaw still decodes both.
     */
    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
