package ai.digital.deploy.mcp.tools.common;

import com.torrotro.deployit.engine.api.RepositoryService;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;

/**
 * Shared, stateless {@code list} backend for the domain MCP toolsets.
 *
 * <p>Holds the validation, translation and paging that every domain
 * {@code list} tool needs — the ancestor scoping check,
 * {@code "%"}-pattern wrapping, ISO-8601 time-window parsing, type resolution
 * and paging defaults/bounds — so a domain toolset delegates here with its
 * ancestor.
 *
 * <p>The ancestor is fixed at construction, everything else arrives per call.
 * Each tool forwards its own {@link Logger} (for diagnostics) and its tool name.
 *
 * <p>{@code queryV3} is always called with the ancestor so results stay in the
 * domain subtree.
 */
public final class DomainListQuery {

    /**
     * Default zero-based page. Applied when the caller omits {@code page}.
     */
    private static final long DEFAULT_PAGE = 0L;

    /**
     * Default page size. Applied when the caller omits {@code resultsPerPage}.
     */
    private static final long DEFAULT_RESULTS_PER_PAGE = 100L;

    /**
     * Maximum page size; larger values are rejected.
     */
    private static final long MAX_RESULTS_PER_PAGE = 1000L;

    /**
     * Shared wording for the ISO-8601-or-date acceptance on the time-window
     * arguments; public so tool classes can use it in their
     * {@code @McpToolParam(description=…)} annotations.
     */
    public static final String DATE_PARAM_ACCEPTS =
        "Accepts an ISO-8601 timestamp (e.g. 2025-07-01T00:00:00Z) or a date "
            + "(e.g. 2025-07-01). A date is interpreted as midnight UTC (00:00:00Z).";

    /**
     * Shared wording for {@code lastModifiedAfter}: states that the lower bound
     * is inclusive.
     */
    public static final String LAST_MODIFIED_AFTER_DESCRIPTION =
        DATE_PARAM_ACCEPTS + " Only return items last modified after this instant (inclusive).";

    /**
     * Shared wording for {@code lastModifiedBefore}: states that the upper bound
     * is exclusive and explains the calendar-day consequence of a date-only value.
     */
    public static final String LAST_MODIFIED_BEFORE_DESCRIPTION =
        DATE_PARAM_ACCEPTS + " Only return items last modified before this instant (exclusive: "
            + "an item modified exactly at this instant is not returned). A date-only value is midnight "
            + "UTC, so it excludes that calendar day.";

    /**
     * Shared wording for the wildcard-escape note, appended to the pattern
     * parameter descriptions.
     */
    private static final String PATTERN_ESCAPES =
        "Use \\% to match a literal percent sign; any other backslash is rejected.";

    /**
     * Shared wording for {@code namePattern}: states the substring auto-wrap, the
     * {@code %} / {@code _} wildcard rules and the case-insensitive matching.
     */
    public static final String NAME_PATTERN_DESCRIPTION =
        "Optional filter on the final name component. A value without '%' is matched as a substring "
            + "('web' is sent as '%web%'). '%' is the only wildcard and matches any characters; '_' is an "
            + "ordinary character ('my_app' matches only names containing 'my_app', not 'my-app'). A value "
            + "that already contains '%' is used as given. Matching is case-insensitive. " + PATTERN_ESCAPES;

    /**
     * Shared wording for {@code idPattern}: states that it matches the full
     * canonical id path and points a caller who wants a single item or an item's
     * children to the get tools or the {@code parent} filter instead.
     */
    public static final String ID_PATTERN_DESCRIPTION =
        "Optional filter on the full canonical id path; the value must contain a '/' (e.g., "
            + "'Applications/prod/web-01'). To filter by name only, use namePattern. A "
            + "value without '%' is matched as a substring, so 'prod/web' is sent as '%prod/web%'; this also "
            + "returns descendants of a matching CI. '%' is the only wildcard and matches any characters; "
            + "'_' is an ordinary character ('web_01' matches only 'web_01'). Stored ids start with '/', so a "
            + "pattern that contains '%' should start with '%' or '/' ('%/prod/web%'). Matching is "
            + "case-insensitive. " + PATTERN_ESCAPES + " To list only the direct children of one CI, use "
            + "'parent'; to fetch one CI by exact id, use the matching get_* tool.";

    /**
     * Passed to queryV3 as the ancestor that scopes every listing.
     */
    private final String ancestor;

    /**
     * With "Applications" this is "Applications/". isInDomain uses it so sibling roots sharing the
     * prefix are not in-domain.
     */
    private final String ancestorPrefix;

    public DomainListQuery(final String ancestor) {
        this.ancestor = Objects.requireNonNull(ancestor, "ancestor must not be null");
        this.ancestorPrefix = ancestor + "/";
    }

    /**
     * Lists configuration items as id/type references, ancestor-scoped and
     * sorted by id.
     *
     * <p>The {@code namePattern} and {@code idPattern} arguments are match
     * patterns: a pattern without {@code "%"} is wrapped to
     * {@code "%pattern%"}, while one containing {@code "%"} is used as given
     * ({@code "%"} matches any characters, {@code "_"} is an ordinary
     * character). {@code idPattern} must contain {@code '/'}.
     *
     * <p>Time window: {@code lastModifiedAfter} and {@code lastModifiedBefore}
     * parse as ISO-8601 {@code OffsetDateTime} or {@code LocalDate} (a date is
     * interpreted as midnight UTC) and are normalized to UTC before being handed
     * to {@code queryV3}.
     */
    public List<ConfigurationItemId> list(
        final Logger logger,
        final String toolName,
        final RepositoryService repositoryService,
        final String parent,
        final String namePattern,
        final String idPattern,
        final String type,
        final Long page,
        final Long resultsPerPage,
        final String lastModifiedAfter,
        final String lastModifiedBefore) {

        // A blank parent is passed on as null below; only a supplied
        // out-of-domain parent is rejected.
        if (parent != null && !parent.isBlank() && !isInDomain(parent)) {
            throw new IllegalArgumentException(
                "parent must be in the '" + ancestorPrefix + "' domain");
        }
        // All arguments are validated before the backend is called, and each failure names its
        // argument.
        final Type resolvedType = resolveType(type);
        final String wrappedNamePattern = toRepositoryPattern("namePattern", namePattern);
        final String wrappedIdPattern = toRepositoryIdPattern(idPattern);
        // A missing page defaults to 0; a negative explicit page is rejected, not clamped.
        final long pageValue = page != null ? page : DEFAULT_PAGE;
        if (pageValue < 0L) {
            throw new IllegalArgumentException("page must be non-negative");
        }

        // Out-of-range sizes are rejected, not clamped: 1000 passes, while 0 and 1001 throw.
        final long resultsPerPageValue = resultsPerPage != null ? resultsPerPage : DEFAULT_RESULTS_PER_PAGE;
        if (resultsPerPageValue <= 0L || resultsPerPageValue > MAX_RESULTS_PER_PAGE) {
            throw new IllegalArgumentException(
                "resultsPerPage must be positive and at most " + MAX_RESULTS_PER_PAGE);
        }
        // Must follow the size check, because maxPage divides by resultsPerPage and zero would
        // throw ArithmeticException.
        PageBounds.requirePageWithinBounds(pageValue, resultsPerPageValue);

        // Bound parsing and ordering precede the diagnostic DEBUG below, so a
        // malformed or inverted window neither reaches the backend nor leaves
        // a log entry suggesting it was dispatched.
        final DateTime parsedAfter = parseUtc("lastModifiedAfter", lastModifiedAfter);
        // queryV3 takes parsedBefore ahead of parsedAfter; keep that order in the call below.
        final DateTime parsedBefore = parseUtc("lastModifiedBefore", lastModifiedBefore);
        // Equal bounds pass this check. With an inclusive lower and exclusive upper bound, as the
        // parameter descriptions state, such a window matches nothing.
        if (parsedAfter != null && parsedBefore != null && parsedAfter.isAfter(parsedBefore)) {
            throw new IllegalArgumentException("lastModifiedAfter must not be after lastModifiedBefore");
        }

        // Logs the resolved type and the escaped, wrapped patterns, which is what is sent rather
        // than the raw input.
        logger.debug(
            "{}MCP tool {} invoked: parent={}, type={}, namePattern={}, idPattern={}, page={}, "
                + "resultsPerPage={}, lastModifiedAfter={}, lastModifiedBefore={}",
            "[mcp-diag] ", toolName, parent, resolvedType, wrappedNamePattern, wrappedIdPattern,
            pageValue, resultsPerPageValue, parsedAfter, parsedBefore);
        // Always pass the ancestor to constrain results to the domain subtree.
        // Use the supplied parent when present, otherwise pass null.
        final List<ConfigurationItemId> results = repositoryService.queryV3(resolvedType,
            parent != null && !parent.isBlank() ? parent : null,
            ancestor, wrappedNamePattern, wrappedIdPattern, parsedBefore, parsedAfter,
            pageValue, resultsPerPageValue, null);
        // Sort by id so the caller sees a deterministic listing.
        final List<ConfigurationItemId> ordered = new ArrayList<>(results);
        // Copied first so the list from queryV3 is not sorted in place. The sort covers only this
        // page; order across pages is whatever queryV3 returns.
        ordered.sort(Comparator.comparing(ConfigurationItemId::getId));
        logger.debug("{}MCP tool {} completed: {} result(s)", "[mcp-diag] ", toolName, ordered.size());
        return ordered;
    }

    private boolean isInDomain(final String reference) {
        // Unlike requireDomainId, the bare root is accepted here, so parent "Applications" lists
        // its direct children.
        return reference.equals(ancestor) || reference.startsWith(ancestorPrefix);
    }

    /**
     * Resolves an optional CI type key; returns {@code null} when none is given
     * and rejects a key that does not resolve to a type.
     */
    private static Type resolveType(final String type) {
        // A blank type means no type filter, the same as omitting it.
        if (type == null || type.isBlank()) {
            return null;
        }
        try {
            // Any RuntimeException from Type.valueOf is wrapped, so callers see only
            // IllegalArgumentException.
            return Type.valueOf(type);
        } catch (final RuntimeException e) {
            throw new IllegalArgumentException("type must be a valid, installed CI type: " + type, e);
        }
    }

    /**
     * Rewrites an {@code idPattern} into a repository pattern and rejects a value
     * without {@code '/'}: {@code namePattern} is the tool for name filtering.
     */
    static String toRepositoryIdPattern(final String pattern) {
        final String wrapped = toRepositoryPattern("idPattern", pattern);
        // Checks the raw value. wrapped is non-null only for a non-blank pattern, so pattern is
        // non-null here. "web" throws; "prod/web" becomes "%prod/web%".
        if (wrapped != null && pattern.indexOf('/') < 0) {
            throw new IllegalArgumentException(
                "idPattern must contain '/' (a canonical id path such as "
                    + "'Applications/prod/web-01'); use namePattern to filter by name");
        }
        return wrapped;
    }

    /**
     * Rewrites a caller-supplied pattern into a repository {@code LIKE} pattern.
     * Every unescaped {@code "_"} is escaped so it matches literally, and
     * {@code "\_"} / {@code "\%"} are kept as given. A value without an unescaped
     * {@code "%"} is wrapped as a substring match; one containing {@code "%"} is
     * used as given otherwise. Returns {@code null} for a null or blank value.
     *
     * @param parameterName the argument name, for the error message, when a
     *        backslash appears somewhere other than as {@code \_} or {@code \%}
     */
    static String toRepositoryPattern(final String parameterName, final String pattern) {
        if (pattern == null || pattern.isBlank()) {
            return null;
        }
        // The extra capacity is headroom for inserted escapes and the two wrapping percent signs;
        // it is only a sizing hint.
        final StringBuilder escaped = new StringBuilder(pattern.length() + 8);
        boolean hasWildcard = false;
        for (int i = 0; i < pattern.length(); i++) {
            final char c = pattern.charAt(i);
            if (c == '\\') {
                // Only an escaped wildcard is allowed; it is copied through as is.
                final char next = i + 1 < pattern.length() ? pattern.charAt(i + 1) : '\0';
                if (next == '_' || next == '%') {
                    escaped.append(c).append(next);
                    // Skips the escaped character, so "\_" is not escaped a second time and "\%"
                    // does not count as a wildcard.
                    i++;
                } else {
                    throw new IllegalArgumentException(
                        parameterName + " must not contain a backslash except as \\_ or \\%");
                }
                continue;
            }
            // '_' is an ordinary character, so escape it for the LIKE match.
            if (c == '_') {
                // "my_app" becomes "%my\_app%", so '_' no longer acts as the LIKE single-character
                // wildcard.
                escaped.append("\\_");
                continue;
            }
            if (c == '%') {
                // Only an unescaped '%' counts, so "50\%" has no wildcard and is sent as "%50\%%".
                hasWildcard = true;
            }
            escaped.append(c);
        }
        // No wildcard: wrap as a substring match. With one: use the escaped form as is.
        return hasWildcard ? escaped.toString() : "%" + escaped + "%";
    }

    /**
     * Parses an ISO-8601 bound as a {@link DateTime} normalized to UTC.
     *
     * <p>Accepts an {@code OffsetDateTime} (e.g. {@code 2026-07-01T00:00:00+02:00},
     * {@code Z}) or a date-only {@code LocalDate} (e.g. {@code 2026-07-01}),
     * which is interpreted as midnight UTC. Anything else is an
     * {@link IllegalArgumentException} naming the parameter. Returns {@code null}
     * for a null or blank value.
     */
    private static DateTime parseUtc(final String parameterName, final String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        // Surrounding whitespace is ignored for parsing, but the error message quotes the
        // untrimmed value.
        final String trimmed = value.trim();
        Instant instant;
        try {
            // The offset form is tried first. A timestamp without an offset fails both parses and
            // is rejected rather than read as local time.
            instant = OffsetDateTime.parse(trimmed).toInstant();
        } catch (final DateTimeParseException e) {
            try {
                // Midnight at offset zero; a "T00:00:00+02:00" timestamp, by contrast, lands at
                // 22:00 UTC of the previous day.
                instant = LocalDate.parse(trimmed).atStartOfDay(ZoneOffset.UTC).toInstant();
            } catch (final DateTimeParseException e2) {
                throw new IllegalArgumentException(
                    parameterName + " must be an ISO-8601 timestamp with an offset "
                        + "(e.g. 2025-07-01T00:00:00Z) or a date (e.g. 2025-07-01); got: " + value, e2);
            }
        }
        // The epoch millis identify the instant; the DateTime renders it in UTC.
        return new DateTime(instant.toEpochMilli(), DateTimeZone.UTC);
    }

}
