/*
 * Rewrites the quoted src of each img tag in chat message HTML that points at a Graph
 * hosted-content endpoint. inline first collects src value ranges with a small tokenizer, matches
 * each range against HOSTED_CONTENT_URL, and asks the Downloader for the bytes. Bytes that sniff
 * as a known image become a base64 data: URI. When the Graph download yields no image, a URL
 * decoded out of the hosted-content id is passed through the UrlPolicy and, if accepted, fetched
 * through downloadExternal. Text between rewritten ranges is copied verbatim, and the counters
 * plus one Failure per unresolved reference are returned in a Result.
 */
package com.company.office365.teams.util;

import com.company.product.util.StringUtils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves Microsoft Graph {@code hostedContents} references inside chat message HTML into
 * self-contained {@code data:} URIs so that an exported HTML page renders its images without
 * network access or authentication.
 *
 * <p>Teams stores message images as hosted-content references of the form:
 * <br>{@code https://graph.microsoft.com/v1.0/chats/&lt;chatId&gt;/messages/&lt;messageId&gt;/hostedContents/&lt;id&gt;/$value}
 * <br>Each such reference found in the quoted {@code src} of an {@code <img>} tag is fetched
 * through the Graph downloader and embedded as a {@code data:} URI when the bytes are a
 * recognised image.
 *
 * <p>When the Graph download fails, an external URL embedded in the hosted-content id
 * ({@code url=...}) is checked against a {@link UrlPolicy} and, when accepted, downloaded
 * anonymously and inlined. If that download yields no image over a validated URL, the escaped
 * public URL is kept as the image source; otherwise the reference is left untouched.
 *
 * <p>Every hosted-content reference is handled <em>independently</em>: one image that could
 * not be inlined does not stop any other image from being embedded. Each reference that could
 * not be inlined is reported as a {@link Failure}.
 */
public final class ChatMessageHostedContentInliner {

    /**
     * Matches a Graph hosted-content reference.
     * <ol>
     *   <li>{@code v1.0} / {@code beta} -- the Graph API version the reference was exported from</li>
     *   <li>the Graph path after the API version, including the {@code /$value} marker</li>
     *   <li>single hosted-content id</li>
     * </ol>
     */
    private static final Pattern HOSTED_CONTENT_URL = Pattern.compile(
            "(?i)https?://[^\"'/]+/(v1\\.0|beta)/([^\"']*?/hostedContents/([^/\"']+)/\\$value)");
    /**
     * A cheap substring pre-check used by hasHostedContent, so inline skips the regex and the
     * tokenizer when it is absent. It is matched case-sensitively, unlike the case-insensitive
     * pattern.
     */
    private static final String HOSTED_CONTENTS_MARKER = "/hostedContents/";
    private static final String DATA_URI_PREFIX = "data:";
    private static final String BASE64_MARKER = ";base64,";
    /**
     * Used by the Content-based toDataUri overload when the source reports no type; toImageDataUri
     * sniffs the type from the bytes instead.
     */
    private static final String DEFAULT_CONTENT_TYPE = "image/png";

    // Key in a decoded hosted-content id that precedes the original external URL.
    private static final String ID_URL_KEY = "url=";
    /**
     * Compared case-insensitively and by full length through isName, so IMG matches but image or
     * imgx does not.
     */
    private static final String IMG_TAG = "img";
    private static final String SRC_ATTRIBUTE = "src";

    /**
     * Holds static helpers, so it is never instantiated.
     */
    private ChatMessageHostedContentInliner() {
    }

    /**
     * Content downloaded for a hosted-content reference.
     */
    public static final class Content {
        /**
         * Held by reference, not copied; hasBytes treats a null array and a zero-length array
         * alike as no content.
         */
        private final byte[] bytes;
        private final String contentType;

        /**
         * @param bytes       raw image bytes
         * @param contentType MIME type reported by the source (may be {@code null})
         */
        public Content(final byte[] bytes, final String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }

        public byte[] getBytes() {
            return bytes;
        }

        public String getContentType() {
            return contentType;
        }

        /**
         * Shared by Outcome.isOk, so an ok outcome whose array is empty is still reported as
         * failed.
         */
        boolean hasBytes() {
            return bytes != null && bytes.length > 0;
        }
    }

    /**
     * Result of a hosted-content download.
     *
     * <p>{@link #isOk()} distinguishes a download that produced content from one that produced
     * nothing and therefore needs a fallback. {@link #isUrlValidated()} tells whether the outcome
     * was reached over a validated URL: a failed external download that was validated keeps the
     * public URL as the image source, while an un-validated one leaves the reference untouched.
     */
    public static final class Outcome {
        private final Content content;
        private final String error;
        /**
         * True for ok and failedValidated outcomes. inline reads it only after a failed external
         * download, to choose between keeping the public URL and leaving the reference as it was.
         */
        private final boolean urlValidated;

        private Outcome(final Content content, final String error, final boolean urlValidated) {
            this.content = content;
            this.error = error;
            this.urlValidated = urlValidated;
        }

        /**
         * A download that produced content.
         *
         * @param content the downloaded image bytes and content type
         */
        public static Outcome ok(final Content content) {
            return new Outcome(content, null, true);
        }

        /**
         * A download that produced no content, and whose URL was NOT validated.
         *
         * @param error a human-readable explanation of why the download produced no content
         */
        public static Outcome failed(final String error) {
            // A null or empty reason is replaced, so Failure messages never carry a blank Graph or
            // external error.
            return new Outcome(null, StringUtils.isEmpty(error) ? "unknown error" : error, false);
        }

        /**
         * A download that produced no content but whose URL WAS validated.
         *
         * @param error a human-readable explanation of why the download produced no content
         */
        public static Outcome failedValidated(final String error) {
            return new Outcome(null, StringUtils.isEmpty(error) ? "unknown error" : error, true);
        }

        public boolean isOk() {
            // Non-null content is not enough: Outcome.ok(new Content(new byte[0], type)) still
            // reports false, and getError then falls back to "empty content" because ok stores a
            // null error.
            return content != null && content.hasBytes();
        }

        /**
         * @return {@code true} when the outcome was reached over a validated URL. Both a
         *     successful download and a {@link #failedValidated(String)} outcome qualify;
         *     a {@link #failed(String)} outcome does not.
         */
        public boolean isUrlValidated() {
            return urlValidated;
        }

        public Content getContent() {
            return content;
        }

        /**
         * @return the failure reason, or {@code null} when content was obtained. A download that
         *     returned null content without recording a reason still has an error, so the message
         *     is never misleadingly blank.
         */
        public String getError() {
            return isOk() ? null : (error != null ? error : "empty content");
        }
    }

    /**
     * Source of hosted-content bytes.
     */
    public interface Downloader {

        /**
         * Downloads a Graph hosted-content reference.
         *
         * @param apiVersion Graph API version of the reference (e.g. {@code v1.0} or
         *                   {@code beta}), taken from the reference URL itself
         * @param graphPath  Graph path together with the {@code /$value} marker (e.g.
         *                   {@code chats/&lt;id&gt;/messages/&lt;id&gt;/hostedContents/&lt;id&gt;/$value})
         * @return the downloaded content, or a failed outcome
         */
        Outcome download(String apiVersion, String graphPath);

        /**
         * Downloads a genuine external image anonymously.
         *
         * @param url external image URL
         * @return the downloaded content, or a failed outcome
         */
        Outcome downloadExternal(String url);

        /**
         * Creates a downloader from the two download operations.
         *
         * @param graphDownloader    downloads Graph hosted contents (receives the API version)
         * @param externalDownloader downloads external image URLs
         * @return a {@link Downloader} combining both operations
         */
        static Downloader of(final BiFunction<String, String, Outcome> graphDownloader,
                             final Function<String, Outcome> externalDownloader) {
            // Adapts two functional values to the interface. Each call is forwarded unchanged, so
            // null handling and exceptions are whatever the supplied functions do.
            return new Downloader() {
                @Override
                public Outcome download(final String apiVersion, final String graphPath) {
                    return graphDownloader.apply(apiVersion, graphPath);
                }

                @Override
                public Outcome downloadExternal(final String url) {
                    return externalDownloader.apply(url);
                }
            };
        }
    }

    /**
     * Decides whether a genuine public image URL may be downloaded and embedded.
     */
    @FunctionalInterface
    public interface UrlPolicy {

        /**
         * Validates an untrusted external image URL.
         *
         * @param url the candidate external image URL
         * @return the reason the URL is refused, or an empty value when it may be fetched
         */
        Optional<String> check(String url);
    }

    /**
     * A single hosted-content reference that could not be inlined, recorded so the export
     * can report it instead of silently leaving a broken image.
     */
    public static final class Failure {
        private final String graphPath;
        private final String hostedContentId;
        /**
         * Non-null only in inline's validated-but-no-image branch; isPublicUrlKept and
         * Result.isChanged key off it.
         */
        private final String publicUrl;
        private final String error;

        /**
         * Built by inline with the Graph path and id taken from the regex groups of the matched
         * src value.
         */
        Failure(final String graphPath, final String hostedContentId, final String publicUrl,
                final String error) {
            this.graphPath = graphPath;
            this.hostedContentId = hostedContentId;
            this.publicUrl = publicUrl;
            this.error = error;
        }

        /**
         * @return the Graph path of the reference that could not be inlined
         */
        public String getGraphPath() {
            return graphPath;
        }

        /**
         * @return the hosted-content id of the reference
         */
        public String getHostedContentId() {
            return hostedContentId;
        }

        /**
         * @return the validated public URL the reference is left pointing at, or {@code null} when
         *     nothing was kept and the reference was left untouched
         */
        public String getPublicUrl() {
            return publicUrl;
        }

        /**
         * @return the failure reason
         */
        public String getError() {
            return error;
        }

        /**
         * @return {@code true} when a validated public URL was kept
         */
        public boolean isPublicUrlKept() {
            return publicUrl != null;
        }
    }

    /**
     * Outcome of rewriting a message body.
     */
    public static final class Result {
        private final String content;
        /**
         * Counts Graph downloads that became data URIs, while inlinedExternal counts fallback
         * downloads. Each reference adds to at most one of the two counters, or else to failures.
         */
        private final int inlined;
        private final int inlinedExternal;
        private final List<Failure> failures;

        Result(final String content, final int inlined, final int inlinedExternal,
               final List<Failure> failures) {
            this.content = content;
            this.inlined = inlined;
            this.inlinedExternal = inlinedExternal;
            // Wraps the given list as a read-only view without copying it; inline never touches
            // its list after building the Result.
            this.failures = Collections.unmodifiableList(failures);
        }

        /**
         * @return the rewritten message HTML
         */
        public String getContent() {
            return content;
        }

        /**
         * @return the number of Graph hosted-content references embedded as {@code data:} URIs
         */
        public int getInlined() {
            return inlined;
        }

        /**
         * @return the number of genuine external images embedded as {@code data:} URIs
         */
        public int getInlinedExternal() {
            return inlinedExternal;
        }

        /**
         * @return the references that could not be inlined, in document order
         */
        public List<Failure> getFailures() {
            return failures;
        }

        /**
         * @return the number of references that could not be inlined
         */
        public int getFailed() {
            return failures.size();
        }

        /**
         * @return {@code true} when any reference was rewritten, so the body must be re-serialized
         */
        public boolean isChanged() {
            // A kept public-URL fallback rewrites the reference too, so it forces re-serialization
            // just like a byte-inlined image.
            return inlined > 0 || inlinedExternal > 0 || failures.stream().anyMatch(Failure::isPublicUrlKept);
        }
    }

    /**
     * @param html message HTML
     * @return {@code true} when the HTML references at least one Graph hosted content
     */
    public static boolean hasHostedContent(final String html) {
        // Null-safe. A hit only means the marker text appears somewhere, not that any img src
        // holds a full reference, so inline may still finish with zero counts.
        return Objects.nonNull(html) && html.contains(HOSTED_CONTENTS_MARKER);
    }

    /**
     * Inlines all Graph hosted-content references using the default public-URL policy
     * ({@link PublicImageUrlPolicy#LITERALS_ONLY}).
     *
     * @param html       message HTML possibly containing Graph hosted-content references
     * @param downloader source of the referenced bytes
     * @return the rewritten body, counters and the references that could not be inlined
     */
    public static Result inline(final String html, final Downloader downloader) {
        // The default policy passes each candidate to PublicImageUrlPolicy.check with
        // LITERALS_ONLY; a present result is the refusal reason.
        return inline(html, downloader, url -> PublicImageUrlPolicy.check(url, PublicImageUrlPolicy.LITERALS_ONLY));
    }

    /**
     * Inlines all Graph hosted-content references, delegating public-URL acceptance to the
     * supplied policy.
     *
     * @param html        message HTML possibly containing Graph hosted-content references
     * @param downloader  source of the referenced bytes
     * @param publicUrlPolicy decides whether a genuine public image URL may be fetched, and
     *                    returns the refusal reason when it may not
     * @return the rewritten body, counters and the references that could not be inlined
     */
    public static Result inline(final String html, final Downloader downloader,
                                final UrlPolicy publicUrlPolicy) {
        // The early exit returns the input string itself, including null, with an empty failure
        // list.
        if (!hasHostedContent(html)) {
            return new Result(html, 0, 0, new ArrayList<>());
        }
        // One matcher is reused for every src range. region limits matching to that value, and
        // matches() requires the whole value to be a reference, so a src with extra text around
        // the URL is skipped.
        final Matcher matcher = HOSTED_CONTENT_URL.matcher(html);
        final StringBuilder sb = new StringBuilder(html.length());
        // copied is the index up to which html has already been appended to sb. Ranges arrive in
        // ascending document order, so each append covers the gap before the next rewritten value.
        int copied = 0;
        // Independent per-reference outcomes: every image is fetched and inlined on its own.
        int inlined = 0;
        int inlinedExternal = 0;
        final List<Failure> failures = new ArrayList<>();
        // Each entry is the start and end of the characters between the quotes, so the quotes
        // themselves stay when the value is replaced.
        for (final int[] value : imgSrcValues(html)) {
            if (!matcher.region(value[0], value[1]).matches()) {
                continue;
            }
            // Group 1 is the version segment as written, which may be V1.0 or BETA since the
            // pattern is case-insensitive. Group 2 starts after the version's slash and ends with
            // /$value. Group 3 is the id segment just before /$value.
            final String apiVersion = matcher.group(1);
            final String graphPath = matcher.group(2);
            final String hostedContentId = matcher.group(3);
            // Stays null when the reference must be left exactly as written; any non-null value
            // replaces the whole quoted value.
            String newSrc = null;
            // Try the authenticated Graph download first; the public URL (when present) is only
            // a fallback.
            final Outcome graph = downloader.download(apiVersion, graphPath);
            // Null both for a failed download and for bytes that are not a known image, so either
            // case falls through to the public-URL fallback.
            final String graphDataUri = toImageDataUri(graph);
            if (graphDataUri != null) {
                newSrc = graphDataUri;
                inlined++;
            } else {
                // describeFailure tells a download error apart from non-image bytes, e.g. "Graph:
                // not an image (text/html)".
                final String graphError = "Graph: " + describeFailure(graph);
                // Empty when the id does not decode to a url= entry or the URL is provider-hosted;
                // then only the Graph error is recorded.
                final Optional<String> publicUrl = externalUrlFromId(hostedContentId);
                // A present value is the policy's refusal reason: the URL is then neither
                // fetched nor kept, and the reference is left untouched.
                final Optional<String> refused = publicUrl.flatMap(publicUrlPolicy::check);
                // A refusal is handled before any fetch. Its Failure carries no public URL, so
                // isChanged is unaffected.
                if (refused.isPresent()) {
                    failures.add(new Failure(graphPath, hostedContentId, null,
                            graphError + "; public URL refused: " + refused.get()));
                } else if (publicUrl.isPresent()) {
                    // Reached only for a URL the policy accepted.
                    final Outcome external = downloader.downloadExternal(publicUrl.get());
                    final String externalDataUri = toImageDataUri(external);
                    if (externalDataUri != null) {
                        newSrc = externalDataUri;
                        inlinedExternal++;
                    } else if (!external.isUrlValidated()) {
                        // Not reached over a validated URL: leave the reference untouched.
                        failures.add(new Failure(graphPath, hostedContentId, null,
                                graphError + "; public URL not validated: " + external.getError()));
                    } else {
                        // Validated URL without an image: keep the escaped public URL as the source.
                        newSrc = PublicImageUrlPolicy.escapeAttribute(publicUrl.get());
                        // The Failure records the raw URL while the HTML receives the escaped
                        // form. isPublicUrlKept on this entry makes Result.isChanged true even
                        // when nothing was inlined.
                        failures.add(new Failure(graphPath, hostedContentId, publicUrl.get(),
                                graphError + "; " + publicUrl.get() + ": "
                                        + describeFailure(external)));
                    }
                } else {
                    // No usable url= entry, so the reference stays and only the Graph reason is
                    // reported.
                    failures.add(new Failure(graphPath, hostedContentId, null, graphError));
                }
            }
            if (newSrc != null) {
                // Copies the unchanged text since the previous rewrite, then writes the new value
                // in place of the old one.
                sb.append(html, copied, value[0]).append(newSrc);
                copied = value[1];
            }
        }
        // Appends the tail after the last rewrite. With no rewrites this copies the whole input,
        // so the content equals the original text.
        sb.append(html, copied, html.length());
        return new Result(sb.toString(), inlined, inlinedExternal, failures);
    }

    /**
     * Returns the {@code [start, end)} ranges of every quoted {@code src} value of an
     * {@code <img>} tag. This is a small purpose-built attribute tokenizer, not a general HTML
     * parser; scanning stops at an unterminated quoted value.
     */
    private static List<int[]> imgSrcValues(final String html) {
        final List<int[]> values = new ArrayList<>();
        final int length = html.length();
        int i = 0;
        // Every '<' starts a tag candidate, including closing tags, comments and a stray '<' in
        // text.
        while ((i = html.indexOf('<', i)) >= 0) {
            i++;
            final int nameStart = i;
            while (i < length && isTagNameChar(html.charAt(i))) {
                i++;
            }
            // Closing tags and comments stop here because '/' and '!' are not tag-name characters;
            // scanning resumes just after the '<'.
            if (i == nameStart) {
                continue;
            }
            final boolean img = isName(html, nameStart, i, IMG_TAG);
            // Runs until '>' or the end of input. A '>' inside a quoted value does not end the
            // tag, because quoted values are jumped over whole.
            while (i < length && html.charAt(i) != '>') {
                final char c = html.charAt(i);
                // Whitespace and '/', as in a self-closing img tag, separate attributes and are
                // skipped.
                if (Character.isWhitespace(c) || c == '/') {
                    i++;
                    continue;
                }
                final int attributeStart = i;
                while (i < length && !isAttributeNameEnd(html.charAt(i))) {
                    i++;
                }
                final int attributeEnd = i;
                i = skipWhitespace(html, i);
                // An attribute without a value, such as alt or disabled. i already points past the
                // name, so the loop goes on with the next token.
                if (i >= length || html.charAt(i) != '=') {
                    continue;
                }
                i = skipWhitespace(html, i + 1);
                // An unquoted value is skipped up to the next whitespace or '>' and is never
                // recorded, so an unquoted src is never rewritten.
                if (i >= length || (html.charAt(i) != '"' && html.charAt(i) != '\'')) {
                    while (i < length && !Character.isWhitespace(html.charAt(i)) && html.charAt(i) != '>') {
                        i++;
                    }
                    continue;
                }
                // The closing quote is the next occurrence of the same quote character. Entities
                // inside are not decoded, so the ranges index the raw text.
                final int valueEnd = html.indexOf(html.charAt(i), i + 1);
                if (valueEnd < 0) {
                    // An unterminated quote ends the whole scan: ranges found earlier are still
                    // returned, and later tags are ignored.
                    return values;
                }
                // Attributes on every tag are parsed so their quoted values are skipped correctly,
                // but only src on img is recorded. For example, <img alt='src="x"' src="y"> yields
                // only the range of y.
                if (img && isName(html, attributeStart, attributeEnd, SRC_ATTRIBUTE)) {
                    values.add(new int[]{i + 1, valueEnd});
                }
                // Resumes after the closing quote.
                i = valueEnd + 1;
            }
        }
        return values;
    }

    private static boolean isTagNameChar(final char c) {
        // Letters, digits, '-' and ':' allow hyphenated and namespaced tag names; any other
        // character ends the name.
        return Character.isLetterOrDigit(c) || c == '-' || c == ':';
    }

    private static boolean isAttributeNameEnd(final char c) {
        // Quotes are not terminators, so a quote right after a name becomes part of that name.
        return Character.isWhitespace(c) || c == '/' || c == '>' || c == '=';
    }

    private static boolean isName(final String html, final int start, final int end, final String name) {
        // The length check comes first, so srcset is not taken for src just because it starts with
        // it.
        return end - start == name.length()
                && html.regionMatches(true, start, name, 0, name.length());
    }

    private static int skipWhitespace(final String html, final int from) {
        // Returns from unchanged when no whitespace follows, and html.length() at the end of
        // input; callers check that bound.
        int at = from;
        while (at < html.length() && Character.isWhitespace(html.charAt(at))) {
            at++;
        }
        return at;
    }
    /**
     * A {@code data:} URI for the given outcome, or {@code null} when the outcome is not an image.
     *
     * <p>The type is sniffed from the bytes (see {@link #imageType}), so the declared content type
     * never lands inside the exported HTML; it only decides the reason reported for a non-image
     * (see {@link #describeFailure}). Non-null {@code Content} with empty bytes is treated the same
     * as null content.
     */
    static String toImageDataUri(final Outcome outcome) {
        // Returns null on null or empty bytes; the declared content type is never consulted.
        if (!outcome.isOk()) {
            return null;
        }
        final Optional<String> type = imageType(outcome.getContent().getBytes());
        // Bytes that are present but not a known format give null, which inline treats like a
        // failed download.
        return type.map(t -> toDataUri(outcome.getContent().getBytes(), t)).orElse(null);
    }

    /**
     * The failure reason for an outcome: the download error, or, for content that is not an
     * image, its trimmed declared content type.
     */
    static String describeFailure(final Outcome outcome) {
        // A failed outcome returns its stored reason; otherwise content existed but imageType
        // rejected it.
        if (!outcome.isOk()) {
            return outcome.getError();
        }
        final String declared = outcome.getContent().getContentType();
        // For example, a declared " text/html " gives "not an image (text/html)", while a null or
        // empty type gives "not an image (no content type)".
        return "not an image (" + (StringUtils.isEmpty(declared) ? "no content type" : declared.trim()) + ")";
    }

    /**
     * Detects an image format from its magic bytes, returning a literal MIME type -- one of a fixed
     * set, never anything read from the bytes or from the network.
     *
     * @param bytes the raw image bytes (only the leading magic bytes are inspected)
     * @return the literal image MIME type, or an empty value when the bytes are not a known image
     */
    static Optional<String> imageType(final byte[] bytes) {
        // Input shorter than four bytes never matches, even for the two-byte check below.
        if (bytes == null || bytes.length < 4) {
            return Optional.empty();
        }
        // The checks run in a fixed order against the leading bytes, and the first match decides
        // the type.
        if ((bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
            return Optional.of("image/png");
        }
        if (bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == '8') {
            return Optional.of("image/gif");
        }
        if ((bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8 && (bytes[2] & 0xFF) == 0xFF) {
            return Optional.of("image/jpeg");
        }
        // This check needs twelve bytes: a four-byte tag, four bytes that are not compared, then a
        // second four-byte tag.
        if (bytes.length >= 12 && bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == 'F'
                && bytes[8] == 'W' && bytes[9] == 'E' && bytes[10] == 'B' && bytes[11] == 'P') {
            return Optional.of("image/webp");
        }
        // Only two leading bytes are compared, so any input of four or more bytes that starts with
        // these two is reported as a bitmap.
        if (bytes[0] == 'B' && bytes[1] == 'M') {
            return Optional.of("image/bmp");
        }
        return Optional.empty();
    }

    static String toDataUri(final byte[] bytes, final String contentType) {
        // Uses the standard base64 alphabet with padding and no line breaks, so the URI fits in
        // one attribute value. The output grows by a third, e.g. 3000 bytes encode to 4000
        // characters.
        return DATA_URI_PREFIX + contentType + BASE64_MARKER
                + java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * A {@code data:} URI for downloaded content, falling back to
     * {@link #DEFAULT_CONTENT_TYPE} when the source did not report a type.
     */
    static String toDataUri(final Content content) {
        // The declared type is used as given here, unlike toImageDataUri, which sniffs the bytes.
        String contentType = content.getContentType();
        if (StringUtils.isEmpty(contentType)) {
            contentType = DEFAULT_CONTENT_TYPE;
        }
        // params > 0 strips parameters, e.g. "Image/JPEG; charset=x" becomes "image/jpeg"; a type
        // that starts with ';' is kept whole.
        final int params = contentType.indexOf(';');
        if (params > 0) {
            contentType = contentType.substring(0, params);
        }
        return toDataUri(content.getBytes(), contentType.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Extracts the original external image URL that Teams embeds inside some hosted-content
     * ids (base64, decoded as {@code url=&lt;https://...&gt;}). Genuine external URLs only --
     * a provider-hosted URL (AsyncGW, skype.com, Graph endpoints) is skipped unless it wraps
     * another URL in its own {@code url} query parameter. The URL is returned un-vetted: the
     * caller's {@link UrlPolicy} check is the gate.
     */
    static Optional<String> externalUrlFromId(final String hostedContentId) {
        // Null when the id is empty or is not valid base64 in either alphabet.
        final String decoded = decodeId(hostedContentId);
        if (decoded == null) {
            return Optional.empty();
        }
        // The first url= in the decoded text wins, and everything after it, trimmed, is taken as
        // the URL.
        final int urlAt = decoded.indexOf(ID_URL_KEY);
        if (urlAt < 0) {
            return Optional.empty();
        }
        final String url = decoded.substring(urlAt + ID_URL_KEY.length()).trim();
        // Only http and https are accepted, in any case; any other scheme ends the search.
        if (!isHttpUrl(url)) {
            return Optional.empty();
        }
        // A URL that wraps another image URL in its own ?url= parameter resolves to that
        // inner URL.
        final int query = url.indexOf('?');
        // The inner url parameter is returned before the host skip list is checked, so a wrapper
        // on a listed host still yields its inner URL.
        if (query > 0) {
            final String inner = queryParam(url.substring(query + 1), "url");
            if (inner != null && isHttpUrl(inner)) {
                return Optional.of(inner);
            }
        }
        // Any other provider-hosted URL is skipped; only a genuine source site is returned.
        if (url.contains("asyncgw.") || url.contains("asm.skype.com")
                || url.contains("graph.microsoft.com")) {
            return Optional.empty();
        }
        return Optional.of(url);
    }

    private static String decodeId(final String hostedContentId) {
        if (StringUtils.isEmpty(hostedContentId)) {
            return null;
        }
        String value = hostedContentId;
        try {
            // Percent-decoding runs first, so an id with encoded padding becomes base64 text.
            // decode throws on a malformed escape, and the raw id is then used.
            value = URLDecoder.decode(hostedContentId.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (final IllegalArgumentException ignored) {
            // Not percent-encoded; treat as raw.
        }
        // The URL-safe alphabet is tried before the standard one, and the first that decodes wins.
        // The bytes are read as UTF-8, with malformed sequences replaced rather than rejected.
        for (final java.util.Base64.Decoder decoder
                : new java.util.Base64.Decoder[]{java.util.Base64.getUrlDecoder(), java.util.Base64.getDecoder()}) {
            try {
                return new String(decoder.decode(value), StandardCharsets.UTF_8);
            } catch (final IllegalArgumentException ignored) {
                // Try the next alphabet.
            }
        }
        return null;
    }

    /**
     * Returns the unpercent-decoded value of a query parameter, or {@code null} when absent.
     */
    private static String queryParam(final String query, final String name) {
        // Pairs are split on '&' and compared by exact, case-sensitive name. The first matching
        // pair is returned, so a later duplicate is ignored.
        for (final String pair : query.split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0 && name.equals(pair.substring(0, eq))) {
                try {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                } catch (final IllegalArgumentException e) {
                    // A malformed percent escape returns the raw value instead of failing.
                    return pair.substring(eq + 1);
                }
            }
        }
        return null;
    }

    private static boolean isHttpUrl(final String value) {
        if (StringUtils.isEmpty(value)) {
            return false;
        }
        final String lower = value.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

}
