// Stand-in (for the app's tests and start) for the Algolia HN search API (hn.algolia.com/api/v1/search and
// search_by_date): filters the Store's items by query words, tags (comma = AND, parentheses = OR),
// numericFilters and page/hitsPerPage, and answers JSON shaped like Algolia's.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.time.Instant;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import stubs.server.Store.Item;

final class Search {
    static final Pattern NUMERIC = Pattern.compile("\\s*(\\w+)\\s*(<=|>=|<|>|=)\\s*(-?\\d+)\\s*");

    /** Adds a field unless the value is null: an absent field, as Algolia leaves out what an item lacks. */
    static void put(JsonObject h, String k, Object v) { if (v instanceof Number) h.addProperty(k, (Number) v); else if (v != null) h.addProperty(k, v.toString()); }

    static int intOr(String s, int d) { try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return d; } }

    static List<String> tags(Store st, Item i, Set<Integer> front) {
        List<String> t = new ArrayList<>(List.of(i.type, "author_" + i.by, "story_" + st.root(i).id));
        if (!i.isComment() && i.title.startsWith("Ask HN")) t.add("ask_hn");
        if (!i.isComment() && i.title.startsWith("Show HN")) t.add("show_hn");
        if (front.contains(i.id)) t.add("front_page");
        return t;
    }

    /** numericFilters such as "created_at_i>1700000000,points>=100" (also num_comments). */
    static boolean numeric(Item i, int comments, String filters) {
        for (String f : Objects.toString(filters, "").split(",")) {
            Matcher m = NUMERIC.matcher(f);
            // A filter the pattern can't read, such as one using !=, which Algolia supports, is
            // skipped here rather than applied.
            if (!m.matches()) continue;
            long v = m.group(1).equals("created_at_i") ? i.time : m.group(1).equals("points") ? i.score : m.group(1).equals("num_comments") ? comments : i.id;
            int c = Long.compare(v, Long.parseLong(m.group(3)));
            if (!(m.group(2).contains("=") && c == 0 || m.group(2).contains("<") && c < 0 || m.group(2).contains(">") && c > 0)) return false;
        }
        return true;
    }

    static String answer(Store st, Map<String, String> q, boolean byDate, List<Item> frontPage) {
        String query = q.getOrDefault("query", "").toLowerCase(Locale.ROOT).trim();
        List<List<String>> groups = new ArrayList<>(); // "a,(b,c)" -> [[a], [b, c]]: each group needs one of its tags
        for (String g : q.getOrDefault("tags", "").split(",(?![^()]*\\))"))
            if (!g.isBlank()) groups.add(Arrays.asList(g.replaceAll("[()\\s]", "").split(",")));
        Set<Integer> front = frontPage.stream().map(i -> i.id).collect(Collectors.toSet());
        int page = Math.max(0, intOr(q.get("page"), 0)), per = Math.max(1, Math.min(1000, intOr(q.get("hitsPerPage"), 20)));
        // Hits are ordered by points, newest first on ties, or by time alone for search_by_date,
        // with no text relevance, whereas Algolia's search ranks textual matches first.
        List<Item> hits = st.items.values().stream().filter(i -> {
            List<String> t = tags(st, i, front);
            String text = (Objects.toString(i.title, "") + " " + Objects.toString(i.url, "") + " " + Store.toRaw(i.text) + " " + i.by).toLowerCase(Locale.ROOT);
            // Each query word matches as a plain substring of title, URL, text or author, so "ust"
            // finds "Rust"; Algolia matches whole words and word prefixes with typo tolerance.
            return groups.stream().allMatch(g -> g.stream().anyMatch(t::contains)) && Arrays.stream(query.split("\\s+")).allMatch(text::contains)
                    && numeric(i, st.descendants(i.id), q.get("numericFilters"));
        }).sorted(byDate ? Comparator.comparingLong((Item i) -> -i.time) : Comparator.comparingInt((Item i) -> -i.score).thenComparingLong(i -> -i.time))
                .collect(Collectors.toList());

        JsonArray arr = new JsonArray();
        for (Item i : hits.subList(Math.min(hits.size(), page * per), Math.min(hits.size(), (page + 1) * per))) {
            JsonObject h = new JsonObject();
            Item root = st.root(i);
            put(h, "created_at", Instant.ofEpochSecond(i.time).toString());
            put(h, "created_at_i", i.time);
            put(h, "author", i.by);
            put(h, "objectID", "" + i.id);
            put(h, "story_id", root.id);
            if (i.isComment()) {
                put(h, "comment_text", i.text);
                put(h, "parent_id", i.parent);
                put(h, "story_title", root.title);
                put(h, "story_url", root.url);
            } else {
                put(h, "title", i.title);
                put(h, "url", i.url);
                put(h, "story_text", i.text);
                put(h, "points", i.score);
                put(h, "num_comments", st.descendants(i.id));
            }
            JsonArray t = new JsonArray();
            tags(st, i, front).forEach(t::add);
            h.add("_tags", t);
            arr.add(h);
        }
        JsonObject r = new JsonObject();
        r.add("hits", arr);
        r.addProperty("nbHits", hits.size());
        r.addProperty("page", page);
        r.addProperty("nbPages", (hits.size() + per - 1) / per);
        r.addProperty("hitsPerPage", per);
        r.addProperty("exhaustiveNbHits", true);
        r.addProperty("query", q.getOrDefault("query", ""));
        r.addProperty("params", q.entrySet().stream().map(e -> e.getKey() + "=" + Pages.enc(e.getValue())).collect(Collectors.joining("&")));
        return r.toString();
    }
}
