package com.zenletor.hack

import unnamed.HtmlDocument
import unnamed.HtmlParser

/**
 * Defaults build one shared RegExUtilExtended and pass it to the preprocessor, metadata parser and
 * article grabber, so all of them use the same pattern set unless a caller supplies its own.
 */
class Readability4JExtended(
        baseUri: String,
        document: HtmlDocument,
        options: ReadabilityOptions = ReadabilityOptions(),
        regExUtil: RegExUtilExtended = RegExUtilExtended(),
        preprocessor: Preprocessor = Preprocessor(regExUtil),
        parser: MetadataParser = MetadataParser(regExUtil),
        articleGrabber: ArticleGrabberExtended =
        ArticleGrabberExtended(options, regExUtil),
        postprocessor: PostprocessorExtended = PostprocessorExtended())
    : Readability4J (baseUri, document, options, regExUtil = regExUtil, preprocessor =  preprocessor, metadataParser = parser, articleGrabber = articleGrabber, postprocessor = postprocessor) {
    /**
     * Spells out the options argument so this call can't be mistaken for the two-string overload
     * of the full constructor.
     */
    constructor(baseUri: String, html: String): this(baseUri, html, ReadabilityOptions())
    constructor(baseUri: String, document: HtmlDocument): this(baseUri, document, ReadabilityOptions())
    /**
     * Parses the raw HTML against baseUri first, so relative links in the resulting document
     * resolve the same way as when a parsed document is passed in directly.
     */
    constructor(baseUri: String, html: String, options: ReadabilityOptions = ReadabilityOptions(), regExUtil: RegExUtilExtended = RegExUtilExtended(), preprocessor: Preprocessor = Preprocessor(regExUtil), parser: MetadataParser = MetadataParser(regExUtil), articleGrabber: ArticleGrabberExtended = ArticleGrabberExtended(options, regExUtil), postprocessor: PostprocessorExtended = PostprocessorExtended()): this(baseUri, HtmlParser.parse(html, baseUri), options, regExUtil, preprocessor, parser, articleGrabber, postprocessor)
}
