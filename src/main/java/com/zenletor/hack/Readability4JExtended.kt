/*
 * Builds a Readability4J extractor that uses the extended article grabber, postprocessor and regex
 * helper, and converts its output into the app's Article type. Every constructor ends in the
 * primary one. Raw HTML is first parsed by Jsoup against the base URI. The default preprocessor,
 * metadata parser and grabber all share one options object and one regex helper instance.
 */
package com.zenletor.hack

import net.dankito.readability4j.Readability4J
import net.dankito.readability4j.extended.processor.ArticleGrabberExtended
import net.dankito.readability4j.extended.processor.PostprocessorExtended
import net.dankito.readability4j.extended.util.RegExUtilExtended
import net.dankito.readability4j.model.ReadabilityOptions
import net.dankito.readability4j.processor.MetadataParser
import net.dankito.readability4j.processor.Preprocessor
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class Readability4JExtended(
        baseUri: String,
        document: Document,
        options: ReadabilityOptions = ReadabilityOptions(),
        regExUtil: RegExUtilExtended = RegExUtilExtended(),
        preprocessor: Preprocessor = Preprocessor(regExUtil),
        parser: MetadataParser = MetadataParser(regExUtil),
        articleGrabber: ArticleGrabberExtended =
        ArticleGrabberExtended(options, regExUtil),
        postprocessor: PostprocessorExtended = PostprocessorExtended())
    : Readability4J (baseUri, document, options, regExUtil = regExUtil, preprocessor =  preprocessor, metadataParser = parser, articleGrabber = articleGrabber, postprocessor = postprocessor) {
    /**
     * Resolves to the HTML constructor below with its other defaults, so Jsoup parses the markup
     * before it reaches the primary constructor.
     */
    constructor(baseUri: String, html: String): this(baseUri, html, ReadabilityOptions())
    constructor(baseUri: String, document: Document): this(baseUri, document, ReadabilityOptions())
    /**
     * Defaults are evaluated left to right, so a custom options or regExUtil passed here also
     * reaches the default preprocessor, parser and grabber.
     */
    constructor(baseUri: String, html: String, options: ReadabilityOptions = ReadabilityOptions(), regExUtil: RegExUtilExtended = RegExUtilExtended(), preprocessor: Preprocessor = Preprocessor(regExUtil), parser: MetadataParser = MetadataParser(regExUtil), articleGrabber: ArticleGrabberExtended = ArticleGrabberExtended(options, regExUtil), postprocessor: PostprocessorExtended = PostprocessorExtended()): this(baseUri, Jsoup.parse(html, baseUri), options, regExUtil, preprocessor, parser, articleGrabber, postprocessor)

    /**
     * Runs the library's parse and hands its result over as this app's Article, whose HTML carries
     * the app's theme.
     */
    fun parseArticle(): Article = parse().let { parsed ->
        Article(parsed.uri).also {
            // Only the URI, title, byline, direction, excerpt and content are carried across, so
            // any other field of the library result is dropped.
            it.title = parsed.title
            it.byline = parsed.byline
            it.dir = parsed.dir
            it.excerpt = parsed.excerpt
            it.articleContent = parsed.articleContent
        }
    }
}
