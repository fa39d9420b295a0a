// Stand-in (for the app's tests and start) for the HTML of news.ycombinator.com, computed from the Store.
// It keeps the real site's elements, classes, ids and links as the app's parsers read them (tr.athing,
// .titleline, .sitestr, .subline, .score, .hnuser, .age, #up_/#down_/#un_ with auth=, .morelink, comment
// rows with .ind img[width], .comhead, .commtext, forms, user and leaders tables); layout attributes are left out.
package stubs.server;

import static stubs.server.Store.esc;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import stubs.server.Store.Item;
import stubs.server.Store.User;

final class Pages {
    final Store st;
    final String me, here; // the logged-in user (or null) and this page's path?query, the goto of its links
    final Set<Integer> shown = new HashSet<>(); // comments already on this page

    Pages(Store st, String me, String here) { this.st = st; this.me = me; this.here = here; }

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
    static String day(long t) { return Instant.ofEpochSecond(t).atZone(ZoneOffset.UTC).toLocalDate().toString(); }
    static String date(long t, String f) { return DateTimeFormatter.ofPattern(f, Locale.US).format(Instant.ofEpochSecond(t).atZone(ZoneOffset.UTC)); }
    static String n(long n, String unit) { return n + " " + unit + (n == 1 ? "" : "s"); }

    /** "0 minutes ago" ... "11 months ago", then "on Jan 2, 2024". */
    static String ago(long t) {
        long m = Math.max(0, Store.now() - t) / 60, h = m / 60, d = h / 24;
        return h < 1 ? n(m, "minute") + " ago" : d < 1 ? n(h, "hour") + " ago" : d < 30 ? n(d, "day") + " ago"
                : d < 365 ? n(d / 30, "month") + " ago" : "on " + date(t, "MMM d, yyyy");
    }

    static String head(String title) {
        return "<html lang=\"en\"><head><title>" + esc(title) + " | Hacker News</title></head><body><center><table id=\"hnmain\">";
    }

    String page(String title, String body) {
        User u = st.user(me);
        String right = u == null ? a("login?goto=" + enc(here), "login") : "<a id=\"me\" href=\"user?id=" + me + "\">" + me + "</a> (<span id=\"karma\">" + u.karma
                + "</span>) | <a id=\"logout\" href=\"logout?auth=" + st.auth(me, 0) + "&amp;goto=" + enc(here) + "\">logout</a>";
        return head(title) + "<tr><td><table><tr><td><span class=\"pagetop\"><b class=\"hnname\"><a href=\"news\">Hacker News</a></b> " + a("newest", "new") + " | "
                + a("front", "past") + " | " + a("newcomments", "comments") + " | " + a("ask", "ask") + " | " + a("show", "show") + " | " + a("jobs", "jobs") + " | "
                + a("submit", "submit") + "</span></td><td><span class=\"pagetop\">" + right + "</span></td></tr></table></td></tr><tr id=\"pagespace\" title=\""
                + esc(title) + "\"></tr><tr id=\"bigbox\"><td>" + body + "</td></tr></table></center></body></html>";
    }

    /** HN's anti-procrastination ("noprocrast") page. */
    static String rateLimit() {
        // The wait is always 42 minutes, unlike the real site, where it comes from the noprocrast
        // settings in the user's profile.
        return head("Get back to work!") + "<tr><td><span class=\"pagetop\"><b>Get back to work!</b></span></td></tr><tr><td><p>Sorry, you can't see this page. "
                + "Based on the anti-procrastination parameters you set in your profile, you'll be able to use the site again in 42 minutes.</p>"
                + "<p>(If you got this message after trying to log in, you're already logged in.)</p><p><a href=\"news\">retry</a></p></td></tr></table></center></body></html>";
    }

    /** A short message inside the usual frame ("Can't make that vote." ...). */
    String message(String text) { return page("Hacker News", esc(text)); }

    // ---- rows ----

    static String a(String href, String text) { return "<a href=\"" + href + "\">" + text + "</a>"; }
    String act(String what, Item i, String extra) { return what + "?id=" + i.id + extra + (me == null ? "" : "&amp;auth=" + st.auth(me, i.id)) + "&amp;goto=" + enc(here); }
    boolean mine(Map<String, Set<Integer>> m, Item i) { return me != null && st.set(m, me).contains(i.id); }
    /** A toggle link (fave, hide, flag, vouch) with &un=t and the second label once it is on. */
    String toggle(String what, Map<String, Set<Integer>> m, Item i, String off, String on) {
        return " | " + a(act(what, i, mine(m, i) ? "&amp;un=t" : ""), mine(m, i) ? on : off);
    }
    boolean own(Item i) { return me != null && me.equals(i.by); }
    boolean editable(Item i) { return own(i) && Store.now() - i.time < 2 * 3600; }

    String user(String u) { return "<a href=\"user?id=" + esc(u) + "\" class=\"hnuser\">" + (st.noob(u) ? "<font color=\"#3c963c\">" + esc(u) + "</font>" : esc(u)) + "</a>"; }

    String age(Item i) {
        return "<span class=\"age\" title=\"" + Instant.ofEpochSecond(i.time).toString().replace("Z", "") + " " + i.time + "\">" + a("item?id=" + i.id, ago(i.time)) + "</span>";
    }

    String vote(Item i) {
        String v = "", ns = me != null && st.vote(me, i.id) != 0 ? " nosee" : "";
        if (own(i)) v = "<font color=\"#ff6600\">*</font>";
        else if (!"job".equals(i.type)) {
            v = arrow(i, "up", ns, "");
            if (i.isComment() && me != null && st.user(me).karma > 500) v += arrow(i, "down", ns, " rotate180");
        }
        return "<td class=\"votelinks\"><center>" + v + "</center></td>";
    }

    String arrow(Item i, String how, String ns, String cls) {
        return "<a id=\"" + how + "_" + i.id + "\" class=\"clicky" + ns + "\" href=\"" + act("vote", i, "&amp;how=" + how) + "\"><div class=\"votearrow" + cls + "\" title=\"" + how + "vote\"></div></a>";
    }

    /** #unv_ID holds the unvote/undown link (#un_ID) once this user voted; " [flagged]" follows for flagged items. */
    String unv(Item i) {
        int v = me == null ? 0 : st.vote(me, i.id);
        return "<span id=\"unv_" + i.id + "\">" + (v == 0 ? "" : " | <a id=\"un_" + i.id + "\" class=\"clicky\" href=\"" + act("vote", i, "&amp;how=un") + "\">"
                + (v > 0 ? "unvote" : "undown") + "</a>") + "</span>" + (st.flagged(i) ? " [flagged]" : "") + (editable(i) ? " | " + a("edit?id=" + i.id, "edit") : "");
    }

    /** Item-page links of a logged-in user: flag, vouch (flagged items), favorite. */
    String itemActions(Item i) {
        if (me == null) return "";
        String s = own(i) ? "" : toggle("flag", st.flags, i, "flag", "unflag") + (st.flagged(i) || mine(st.vouches, i) ? toggle("vouch", st.vouches, i, "vouch", "unvouch") : "");
        return s + toggle("fave", st.faves, i, "favorite", "un-favorite");
    }

    String story(Item s, String rank, boolean fat) {
        String site = Store.site(s);
        boolean job = "job".equals(s.type);
        int n = st.descendants(s.id);
        return "<tr class=\"athing submission\" id=\"" + s.id + "\"><td class=\"title\"><span class=\"rank\">" + rank + "</span></td>" + vote(s)
                + "<td class=\"title\"><span class=\"titleline\">" + a(s.url != null ? esc(s.url) : "item?id=" + s.id, esc(s.title))
                + (site == null ? "" : "<span class=\"sitebit comhead\"> (<a href=\"from?site=" + enc(site) + "\"><span class=\"sitestr\">" + esc(site) + "</span></a>)</span>")
                + "</span></td></tr><tr><td colspan=\"2\"></td><td class=\"subtext\"><span class=\"subline\">"
                + (job ? "" : "<span class=\"score\" id=\"score_" + s.id + "\">" + n(s.score, "point") + "</span> by " + user(s.by) + " ") + age(s) + " " + unv(s)
                + (fat ? itemActions(s) : mine(st.faves, s) ? toggle("fave", st.faves, s, "favorite", "un-favorite") : "")
                + " | <a href=\"" + act("hide", s, mine(st.hidden, s) ? "&amp;un=t" : "") + "\" class=\"clicky hider\">" + (mine(st.hidden, s) ? "un-hide" : "hide") + "</a>"
                + (job ? "" : " | " + a("item?id=" + s.id, n == 0 ? "discuss" : n + "&nbsp;comment" + (n == 1 ? "" : "s")))
                + "</span></td></tr>" + (fat ? "" : "<tr class=\"spacer\"></tr>");
    }

    /** A comment row: in a tree (parent link "#ID"), in a list (parent, context, onstory) or as the fat item. */
    String comment(Item c, int depth, boolean inTree, boolean fat) {
        Item root = st.root(c);
        String nav = (depth > 0 || !inTree ? " | " + a((inTree ? "#" : "item?id=") + c.parent, "parent") : "") + (inTree ? "" : " | " + a("context?id=" + c.id, "context"))
                + (fat ? itemActions(c) : "") + (inTree || root == null ? "" : "<span class=\"onstory\"> | on: " + a("item?id=" + root.id, esc(root.title)) + "</span>");
        // Every comment's text gets the class c00, unlike the real site, which gives downvoted
        // comments fainter classes.
        String cells = "<td class=\"ind\" indent=\"" + depth + "\"><img src=\"s.gif\" height=\"1\" width=\"" + 40 * depth + "\"></td>" + vote(c) + "<td class=\"default\"><div>"
                + "<span class=\"comhead\">" + (own(c) ? "<span class=\"score\" id=\"score_" + c.id + "\">" + n(c.score, "point") + "</span> by " : "") + user(c.by) + " "
                + age(c) + " " + unv(c) + "<span class=\"navs\">" + nav + "</span></span></div><br><div class=\"comment\"><div class=\"commtext c00\">" + c.text + "</div>"
                + (fat ? "" : "<div class=\"reply\"><p><font size=\"1\"><u>" + a("reply?id=" + c.id + "&amp;goto=" + enc("item?id=" + (root == null ? c.parent : root.id)
                + "#" + c.id), "reply") + "</u></font></p></div>") + "</div></td>";
        return fat ? "<tr class=\"athing\" id=\"" + c.id + "\">" + cells + "</tr>" : "<tr class=\"athing comtr\" id=\"" + c.id + "\"><td><table><tr>" + cells + "</tr></table></td></tr>";
    }

    void tree(StringBuilder sb, int parent, int depth) {
        for (Item k : st.kids(parent))
            if (shown.add(k.id)) { sb.append(comment(k, depth, true, false)); tree(sb, k.id, depth + 1); }
    }

    // ---- pages ----

    /** Page p (from 1) of a story or comment list, 30 a page, with a morelink to the next. */
    String list(String title, List<Item> all, int p, String more, boolean comments, boolean withReplies) {
        StringBuilder sb = new StringBuilder(comments ? "<table class=\"comment-tree\">" : "<table>");
        for (int k = (p - 1) * 30; k < Math.min(all.size(), p * 30); k++) {
            Item i = all.get(k);
            if (!comments) sb.append(story(i, (k + 1) + ".", false));
            else if (shown.add(i.id)) { sb.append(comment(i, 0, false, false)); if (withReplies) tree(sb, i.id, 1); }
        }
        if (all.size() > p * 30) sb.append("<tr class=\"morespace\"></tr><tr><td colspan=\"2\"></td><td class=\"title\"><a href=\"" + esc(more) + "\" class=\"morelink\" rel=\"next\">More</a></td></tr>");
        return page(title, sb.append("</table>").toString());
    }

    String fat(Item i) { return "<table class=\"fatitem\">" + (i.isComment() ? comment(i, 0, false, true) : story(i, "", true)); }

    String item(Item i) {
        StringBuilder sb = new StringBuilder(fat(i));
        if (!i.isComment() && i.text != null) sb.append("<tr><td colspan=\"2\"></td><td><div class=\"toptext\">" + i.text + "</div></td></tr>");
        if (!"job".equals(i.type)) sb.append("<tr><td colspan=\"2\"></td><td>" + form(i.id, "item?id=" + i.id, i.isComment() ? "reply" : "add comment") + "</td></tr>");
        sb.append("</table><br><br><table class=\"comment-tree\">");
        tree(sb, i.id, 0);
        return page(i.isComment() ? Store.toRaw(i.text) : i.title, sb.append("</table>").toString());
    }

    static String hidden(String name, Object value) { return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc("" + value) + "\">"; }

    String form(int parent, String go, String label) {
        return "<form action=\"comment\" method=\"post\">" + hidden("parent", parent) + hidden("goto", go) + hidden("hmac", st.hmac(Objects.toString(me, ""), "" + parent))
                + "<textarea name=\"text\" rows=\"8\" cols=\"80\"></textarea><br><br><input type=\"submit\" value=\"" + label + "\"></form>";
    }

    String reply(Item c, String go) { return page("Add Comment", fat(c) + "</table><br>" + form(c.id, go, "reply")); }

    String submit(String msg) {
        return page("Submit", (msg == null ? "" : "<b>" + esc(msg) + "</b><br><br>") + "<form action=\"r\" method=\"post\">" + hidden("fnid", st.hmac(me, "submit"))
                + hidden("fnop", "submit-page") + "<table><tr><td>title</td><td><input type=\"text\" name=\"title\" value=\"\" maxlength=\"80\"></td></tr>"
                + "<tr><td>url</td><td><input type=\"url\" name=\"url\" value=\"\"></td></tr><tr><td>text</td><td><textarea name=\"text\" rows=\"4\" cols=\"49\"></textarea></td></tr>"
                + "<tr><td></td><td><input type=\"submit\" value=\"submit\"></td></tr></table></form>");
    }

    String edit(Item i) {
        return page("Edit", fat(i) + "</table><br><form action=\"xedit\" method=\"post\">" + hidden("id", i.id) + hidden("hmac", st.hmac(me, "edit" + i.id)) + "<table>"
                + (i.isComment() ? "" : "<tr><td>title:</td><td><input type=\"text\" name=\"title\" value=\"" + esc(i.title) + "\"></td></tr>")
                + "<tr><td>text:</td><td><textarea name=\"text\" rows=\"6\" cols=\"60\">" + esc(Store.toRaw(i.text)) + "</textarea></td></tr></table><br><input type=\"submit\" value=\"update\"></form>");
    }

    String login(String msg, String go) {
        String fields = hidden("goto", go) + "<table><tr><td>username:</td><td><input type=\"text\" name=\"acct\"></td></tr><tr><td>password:</td><td>"
                + "<input type=\"password\" name=\"pw\"></td></tr></table><br>";
        return head("Login") + "<tr><td>" + (msg == null ? "" : esc(msg) + "<br><br>") + "<b>Login</b><br><br><form action=\"login\" method=\"post\">" + fields
                + "<input type=\"submit\" value=\"login\"></form>" + a("forgot", "Forgot your password?") + "<br><br><b>Create Account</b><br><br><form action=\"login\" method=\"post\">"
                + hidden("creating", "t") + fields + "<input type=\"submit\" value=\"create account\"></form></td></tr></table></center></body></html>";
    }

    String user(User u) {
        String id = enc(u.id), row = "<tr><td></td><td>", end = "</td></tr>";
        return page("Profile: " + u.id, "<table><tr class=\"athing\" id=\"" + esc(u.id) + "\"><td>user:</td><td timestamp=\"" + u.created + "\">" + user(u.id) + end
                + "<tr><td>created:</td><td>" + a("front?day=" + day(u.created) + "&amp;birth=" + id, date(u.created, "MMMM d, yyyy")) + end
                + "<tr><td>karma:</td><td>" + u.karma + end + "<tr><td>about:</td><td>" + Objects.toString(u.about, "") + end
                + row + a("submitted?id=" + id, "<u>submissions</u>") + end + row + a("threads?id=" + id, "<u>comments</u>") + end
                + (u.id.equals(me) ? row + a("hidden", "<u>hidden</u>") + end + row + a("upvoted?id=" + id, "<u>upvoted submissions</u>") + " / "
                   + a("upvoted?id=" + id + "&amp;comments=t", "<u>comments</u>") + end : "")
                + row + a("favorites?id=" + id, "<u>favorite submissions</u>") + " / " + a("favorites?id=" + id + "&amp;comments=t", "<u>comments</u>") + end + "</table>");
    }

    String leaders(List<User> top) {
        StringBuilder sb = new StringBuilder("<table class=\"leaders\">");
        for (int k = 0; k < top.size(); k++)
            sb.append("<tr class=\"athing\"><td class=\"rank\">" + (k + 1) + ".</td><td>" + user(top.get(k).id) + "</td><td></td><td>" + top.get(k).karma + "</td></tr>");
        return page("Leaders", sb.append("</table>").toString());
    }
}
