package com.torrotro.deployit.plumbing.authentication;

import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

/*
 * MCP routing constants and path matchers.
 *
 * The path matcher covers the endpoint itself (no trailing segments), the subtree matcher
 * covers anything under its prefix, so both can be configured separately.
 */
public final class McpEndpoint {

    private McpEndpoint() {}

    public static final String PATH = "/deployit/mcp";
    public static final String SERVLET_SUBTREE_MAPPING = PATH + "/*";
    // RFC 9728 protected-resource metadata: a root form without a path suffix,
    // and one suffixed by the MCP endpoint path.
    public static final String WELL_KNOWN_PATH = "/.well-known/oauth-protected-resource";
    /**
     * Evaluates to "/.well-known/oauth-protected-resource/deployit/mcp".
     */
    public static final String WELL_KNOWN_RESOURCE_PATH = WELL_KNOWN_PATH + PATH;
    private static final String SUBTREE_PATTERN = PATH + "/**";

    public static RequestMatcher pathMatcher() {
        return matcher(PATH);
    }

    public static RequestMatcher subtreeMatcher() {
        return matcher(SUBTREE_PATTERN);
    }

    public static RequestMatcher endpointMatcher() {
        return new OrRequestMatcher(pathMatcher(), subtreeMatcher());
    }

    /**
     * Matches only the two exact metadata paths. Any other suffix under the well-known prefix does
     * not match.
     */
    public static RequestMatcher wellKnownMatcher() {
        return new OrRequestMatcher(
                matcher(WELL_KNOWN_PATH),
                matcher(WELL_KNOWN_RESOURCE_PATH)
        );
    }

    /**
     * Covers the root metadata path and every path beneath it, the MCP-suffixed form included.
     */
    public static RequestMatcher wellKnownTreeMatcher() {
        return new OrRequestMatcher(
                matcher(WELL_KNOWN_PATH),
                matcher(WELL_KNOWN_PATH + "/**")
        );
    }

    private static RequestMatcher matcher(String pattern) {
        return PathPatternRequestMatcher.withDefaults().matcher(pattern);
    }
}
