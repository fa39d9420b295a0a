/*
 * Holds what a reader-mode extraction produces for one page: its uri, an optional title, byline,
 * direction and excerpt, and a jsoup Element with the article body. The body getters work straight
 * from that element on every call, returning it as inner HTML, as plain text or as a character
 * count, so they reflect any later edits to it. getContentWithEncoding wraps the body in a full
 * HTML page. Its stylesheet takes fonts from fontTTF, colours from themeHEX and pixel sizes from
 * sizeStyle, and an escaped title and byline go in a header above the body. Until
 * setArticleContent supplies an element, the body getters return null and getLength returns -1.
 */
package com.zenletor.hack;

import static com.zenletor.hack.MyApplicationKt.fontTTF;
import static com.zenletor.hack.MyApplicationKt.sizeStyle;
import static com.zenletor.hack.MyApplicationKt.themeHEX;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import org.jsoup.nodes.Element;

/**
 * An instance of this class contains the metadata and content of reader mode.
 */
public class Article {

    /**
     * The only value required at construction; it is final, and the constructor takes it as
     * non-null.
     */
    private final @NotNull String uri;
    private @Nullable String title;
    private @Nullable String byline;
    private @Nullable String dir;
    private @Nullable String excerpt;
    /**
     * Root of the extracted body. It is null until setArticleContent is called and can be set back
     * to null. While it is null, getContent, getContentWithEncoding and getTextContent return null
     * and getLength returns -1.
     */
    private @Nullable Element articleContent;
    private int length;
    public Article(@NotNull String uri) {
        this.uri = uri;
        length = -1;
    }

    public final String getByline() {
        return this.byline;
    }

    public final String getContent() {
        // Copied into a local so the null check and the html() call see the same reference.
        var articleContent = this.articleContent;
        if(articleContent != null) {
            // jsoup's html() gives the element's inner HTML, so the root tag itself is not part of
            // the result.
            return articleContent.html();
        } else {
            return null;
        }
    }

    /**
     * Returns null when there is no body. Otherwise it returns a complete document: a head with a
     * charset meta and a stylesheet, an optional header, the body HTML, then the closing tags. The
     * encoding text goes as-is into the charset attribute, so utf-8 yields <meta
     * charset="utf-8"/>.
     */
    public final String getContentWithEncoding(@NotNull String encoding) {
        var content = this.getContent();
        if(content!= null) {
            String head = "<html><head><meta charset=\"" + encoding + "\"/><style>";
            // Kept in a local because the title font value is used twice: in the TitleFont source
            // URL and in the font-weight test of the h1 rule.
            String titleFont = fontTTF("titlefont");
            // Kotlin's trimIndent strips the indentation shared by all lines of the stylesheet and
            // drops its blank first and last lines. Each font face loads a file from the app's
            // font resources, named by what fontTTF returns. The h1 rule gets font-weight: normal
            // only when the title font value does not start with sans-serif. A value such as serif
            // adds that line; sans-serif-medium leaves the line empty. The commented-out img rule
            // stays in the CSS as a CSS comment.
            head = head.concat(StringsKt.trimIndent(
                            "\n                                @font-face {\n" +
                                    "                                    font-family: 'TitleFont';\n" +
                                    "                                    src: url('file:///android_res/font/"+titleFont+".ttf');\n" +
                                    "                                }\n" +
                                    "                                @font-face {\n" +
                                    "                                    font-family: 'SubtitleFont';\n" +
                                    "                                    src: url('file:///android_res/font/"+fontTTF("subtitlefont")+".ttf');\n" +
                                    "                                }\n" +
                                    "                                @font-face {\n" +
                                    "                                    font-family: 'MetadataFont';\n" +
                                    "                                    src: url('file:///android_res/font/"+fontTTF("h3font")+".ttf');\n" +
                                    "                                }\n" +
                                    "                                html {\n" +
                                    "                                    background: "+themeHEX("background")+";\n" +
                                    "                                    color: "+themeHEX("subtitle")+";\n" +
                                    "                                    font-family: sans-serif;\n" +
                                    "                                }\n" +
                                    "                                header {\n" +
                                    "                                    margin-bottom: 15pt;\n" +
                                    "                                }\n" +
                                    "                                figure {\n" +
                                    "                                    margin: 0;\n" +
                                    "                                }\n" +
                                    "                                body {\n" +
                                    "                                    font-family: 'SubtitleFont';\n" +
                                    "                                    font-size: " + sizeStyle("subtitlefontsize") + "px;\n" +
                                    "                                }\n" +

                                    "                                pre {\n" +
                                    "                                    white-space: pre-wrap;\n" +
                                    "                                    white-space: -moz-pre-wrap;\n" +
                                    "                                    white-space: -pre-wrap;\n" +
                                    "                                    white-space: -o-pre-wrap;\n" +
                                    "                                    word-wrap: break-word;\n" +
                                    "                                    color: "+themeHEX("placeholder")+";\n" +
                                    "                                    font-family: 'MetadataFont';\n" +
                                    "                                }\n" +
                                    "                                figcaption {\n" +
                                    "                                    font-size: "+sizeStyle("metadatafontsize")+"px;\n" +
                                    "                                    margin: 5pt 0 15pt;\n" +
                                    "                                    color: "+themeHEX("placeholder")+";\n" +
                                    "                                    font-family: 'MetadataFont';\n" +
                                    "                                }\n" +
                                    "                                h1 {\n" +
                                    "                                    font-family: 'TitleFont';\n" +
                                    "                                    " +(!StringsKt.startsWith(titleFont, "sans-serif", false) ? "font-weight: normal;" : "")+"\n" +
                                    "                                    margin: 0;\n" +
                                    "                                    font-size: "+sizeStyle("titlefontsize")+"px;\n" +
                                    "                                }\n" +
                                    "                                .byline {\n" +
                                    "                                    text-transform: uppercase;\n" +
                                    "                                    margin: 5pt 0;\n" +
                                    "                                    font-size: " + sizeStyle("metadatafontsize") + "px;\n" +
                                    "                                    color: "+themeHEX("placeholder")+";\n" +
                                    "                                    font-family: 'MetadataFont';\n" +
                                    "                                }\n" +
                                    "                                .excerpt {\n" +
                                    "                                    margin-top: 5pt;\n" +
                                    "                                }\n" +
                                    "                                iframe {\n" +
                                    "                                    display: block;\n" +
                                    "                                    margin: 0 auto;\n" +
                                    "                                    max-width: 100%;\n" +
                                    "                                }\n" +
                                    "                                img {\n" +
                                    "                                    max-width: 100%;\n" +
                                    "                                    display: block;\n" +
                                    "                                    margin: 0 auto;\n" +
                                    "                                }\n" +
                                    "                                /*img:not([ishero]){\n" +
                                    "                                    margin-top: 10pt;\n" +
                                    "                                }*/\n" +
                                    "                                blockquote > p {\n" +
                                    "                                    border-left: 1pt solid "+themeHEX("middle")+";\n" +
                                    "                                    padding: 0 10pt;\n" +
                                    "                                }\n" +
                                    "                                blockquote {\n" +
                                    "                                    color: "+themeHEX("placeholder")+";\n" +
                                    "                                    margin: 0 5pt;\n" +
                                    "                                    font-style: italic;\n" +
                                    "                                    \n" +
                                    "                                }\n" +
                                    "                                a {\n" +
                                    "                                    word-break: break-all;\n" +
                                    "                                }\n" +
                                    "                                a, a:link, a:visited, a:hover, a:active{\n" +
                                    "                                    color: "+themeHEX("middle")+";\n" +
                                    "                                    text-decoration: none;\n" +
                                    "                                }\n" +
                                    "                                ::-moz-selection {\n" +
                                    "                                    color: "+themeHEX("middle")+";\n" +
                                    "                                    background: "+themeHEX("highlightsolid")+";\n" +
                                    "                                }\n" +
                                    "                                ::selection {\n" +
                                    "                                    color: "+themeHEX("middle")+";\n" +
                                    "                                    background: "+themeHEX("highlightsolid")+";\n" +
                                    "                                }\n" +
                                    "                                svg {\n" +
                                    "                                    max-width: 100%;\n" +
                                    "                                }\n" +
                                    "                                a > svg {\n" +
                                    "                                    display: none;\n" +
                                    "                                }\n" +
                                    "                               \n" +
                                    "                        "
                    )).concat("</style></head><body>");
            // A null title or byline counts as blank. If both are blank, the body follows the head
            // directly with no header element. Otherwise the header holds only the non-blank
            // parts: a title of A & B with a blank byline gives <header><h1>A &amp;
            // B</h1></header> before the body. escapeHtml is only reached for non-blank, and so
            // non-null, values.
            return StringsKt.isBlank(this.title==null?"":this.title) && StringsKt.isBlank(this.byline==null?"":this.byline) ? head + content + "</body></html>" :
                    (head.concat("<header>") +
                            (StringsKt.isBlank(this.title==null?"":this.title) ? "" : "<h1>" + escapeHtml(title) + "</h1>") +
                            (StringsKt.isBlank(this.byline==null?"":this.byline) ? "" : "<div class=\"byline\">" + escapeHtml(byline) + "</div>")).concat("</header>") +
                            content + "</body></html>";
        }
        else {
            // The null check comes first, so no font, theme or size lookups run when there is no
            // body.
            return null;
        }
    }

    /**
     * Replaces the five HTML-special characters with entities. Example: a<b & "c" becomes a&lt;b
     * &amp; &quot;c&quot;. An empty string returns an empty string; a null argument throws.
     */
    private static String escapeHtml(String text) {
        // Starts with capacity equal to the input length; the builder grows when entities make the
        // output longer.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public final String getContentWithUtf8Encoding() {
        // Always declares utf-8 as the page charset.
        return this.getContentWithEncoding("utf-8");
    }

    public final String getDir() {
        return this.dir;
    }

    public final String getExcerpt() {
        return this.excerpt;
    }


    /**
     * Computed on each call from getTextContent, so it counts characters of the
     * whitespace-normalized text, not of the HTML. A body whose text is Hello world gives 11.
     */
    public final int getLength() {
        var textContent = this.getTextContent();
        if(textContent != null) {
            return textContent.length();
        } else {
            return -1;
        }
    }

    public final String getTextContent() {
        var articleContent = this.articleContent;
        if(articleContent != null) {
            // jsoup's text() joins the text of the element and its descendants with whitespace
            // normalized, so tags are dropped and runs of spaces collapse.
            return articleContent.text();
        } else {
            return null;
        }
    }

    public final String getTitle() {
        return this.title;
    }

    @NotNull
    public final String getUri() {
        return this.uri;
    }

    /**
     * Returns the stored element itself, so changes made to it show up in later getContent,
     * getTextContent and getLength results.
     */
    public final Element getArticleContent() {
        return articleContent;
    }

    public final void setDir(String dir) {
        this.dir = dir;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setByline(String byline) {
        this.byline = byline;
    }

    public final void setExcerpt(String excerpt) {
        this.excerpt = excerpt;
    }

    /**
     * Every body getter reads this field afresh, so a new element takes effect on the next call.
     */
    public final void setArticleContent(Element articleContent) {
        this.articleContent = articleContent;
    }

    public final void setLength(int length) {
        this.length = length;
    }

}
