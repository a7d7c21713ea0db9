package com.aliyun.alink.page.pageroutor.url;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A mutable URL: [scheme://]host[:port][/path][?name=value&...][#fragment].
 * <ul>
 * <li>The scheme is optional: "p.aliplus.com/X.home" has host "p.aliplus.com", path "/X.home"
 * and no protocol, and toString gives it back without a scheme.</li>
 * <li>Any scheme is kept as written (e.g. "react_24681357"); getProtocol returns the matching
 * {@link Protocol} or null when there is none.</li>
 * <li>Parameters keep their order and their text as written; names and values are decoded when
 * read and encoded when added.</li>
 * </ul>
 */
public class URL {

    /** The schemes the router itself knows. */
    public enum Protocol {
        http, https, alink, react, reacts
    }

    /**
     * A letter, then letters, digits, '+', '.', '-' or '_'. The '_' lets suffixed schemes such as
     * "react_24681357" parse.
     */
    private static final Pattern SCHEME = Pattern.compile("[A-Za-z][A-Za-z0-9+.\\-_]*");
    private static final String CHARSET = "UTF-8";

    private String scheme;
    private String host;
    /**
     * -1 means no port, and toString then writes none.
     */
    private int port = -1;
    private String path;
    private final List<UrlParameter> parameters = new ArrayList<>();
    private String fragment;

    /**
     * @throws IllegalArgumentException when the text is empty, its scheme is malformed or its
     *                                  port is not a number
     */
    public URL(String url) {
        if (url == null || url.trim().length() == 0) {
            throw new IllegalArgumentException("empty URL");
        }
        String rest = url.trim();
        // The fragment is cut off first, so '?' or '&' after '#' stays in it. For example,
        // "h/p?x=1#a?b" gives fragment "a?b" and one parameter x=1.
        int hash = rest.indexOf('#');
        if (hash >= 0) {
            fragment = rest.substring(hash + 1);
            rest = rest.substring(0, hash);
        }
        // The query is split off before the scheme is looked for, so a "://" inside a parameter
        // value is never taken as the scheme separator.
        int query = rest.indexOf('?');
        if (query >= 0) {
            for (String pair : rest.substring(query + 1).split("&")) {
                // Empty pairs from "&&" or a trailing '&' are dropped, so toString does not give
                // them back.
                if (pair.length() == 0) {
                    continue;
                }
                // The split happens at the first '=': "a=b=c" gives name "a" and raw value "b=c".
                int eq = pair.indexOf('=');
                if (eq >= 0) {
                    parameters.add(new UrlParameter(pair.substring(0, eq), pair.substring(eq + 1)));
                } else {
                    // A bare name keeps a null raw value, so it is written back without '=' and
                    // getValue reads it as "".
                    parameters.add(new UrlParameter(pair, null));
                }
            }
            rest = rest.substring(0, query);
        }
        // Without "://" no scheme is taken, and everything up to the first '/' is the authority.
        int sep = rest.indexOf("://");
        if (sep >= 0) {
            String s = rest.substring(0, sep);
            if (!SCHEME.matcher(s).matches()) {
                throw new IllegalArgumentException("bad scheme in URL: " + url);
            }
            scheme = s;
            rest = rest.substring(sep + 3);
        }
        // The path keeps its leading '/'; with no '/' it is "".
        int slash = rest.indexOf('/');
        String authority = slash >= 0 ? rest.substring(0, slash) : rest;
        path = slash >= 0 ? rest.substring(slash) : "";
        // The last ':' is used, so "h:8080" gives host "h" and port 8080. "h:" or "h:x" throws
        // NumberFormatException.
        int colon = authority.lastIndexOf(':');
        if (colon >= 0) {
            // NumberFormatException is an IllegalArgumentException
            port = Integer.parseInt(authority.substring(colon + 1));
            host = authority.substring(0, colon);
        } else {
            host = authority;
        }
    }

    /**
     * @return the parsed URL, or null when the text cannot be parsed
     */
    public static URL get(String url) {
        // NumberFormatException from the port is caught here too, as a subclass.
        try {
            return new URL(url);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * @return the protocol of the scheme, or null when the URL has no scheme or one outside
     * {@link Protocol}
     */
    public Protocol getProtocol() {
        if (scheme != null) {
            for (Protocol p : Protocol.values()) {
                // Case is ignored, so "HTTPS" gives https. "react_24681357" matches no constant
                // and gives null.
                if (p.name().equalsIgnoreCase(scheme)) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Not checked against SCHEME. Null drops the scheme from toString.
     */
    public void setProtocol(String protocol) {
        this.scheme = protocol;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * @return the path with its leading "/", or "" when there is none
     */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * @return the decoded value of the first parameter with this name, or defaultValue
     */
    public String getParameter(String name, String defaultValue) {
        // Names are compared after decoding, so a raw "a%20b" matches "a b". Only the first match
        // counts.
        for (UrlParameter p : parameters) {
            if (p.getName().equals(name)) {
                return p.getValue();
            }
        }
        return defaultValue;
    }

    public boolean hasParameter(String name) {
        for (UrlParameter p : parameters) {
            if (p.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends the parameter (encoded) after the existing ones.
     */
    public void addParameter(String name, String value) {
        // URLEncoder turns a space into '+' and '&' into "%26": ("q", "a b&c") is written
        // "q=a+b%26c" and reads back as "a b&c".
        parameters.add(new UrlParameter(encode(name), value == null ? null : encode(value)));
    }

    /**
     * Removes every parameter with this name.
     */
    public void removeParameter(String name) {
        Iterator<UrlParameter> it = parameters.iterator();
        while (it.hasNext()) {
            if (it.next().getName().equals(name)) {
                it.remove();
            }
        }
    }

    public Iterator<UrlParameter> iterator() {
        return parameters.iterator();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (scheme != null) {
            sb.append(scheme).append("://");
        }
        sb.append(host);
        if (port != -1) {
            sb.append(':').append(port);
        }
        sb.append(path);
        for (int i = 0; i < parameters.size(); i++) {
            UrlParameter p = parameters.get(i);
            // Raw text is written, so parsed parameters come back exactly as they were in the
            // input.
            sb.append(i == 0 ? '?' : '&').append(p.rawName);
            if (p.rawValue != null) {
                sb.append('=').append(p.rawValue);
            }
        }
        if (fragment != null) {
            sb.append('#').append(fragment);
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, CHARSET);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            // not valid percent-encoding: taken as written
            return s;
        }
    }

    /**
     * One query parameter, kept as written in the URL.
     */
    public static class UrlParameter {
        private final String rawName;
        private final String rawValue;

        UrlParameter(String rawName, String rawValue) {
            this.rawName = rawName;
            this.rawValue = rawValue;
        }

        public String getName() {
            return decode(rawName);
        }

        /**
         * @return the decoded value, "" for a parameter written without "="
         */
        public String getValue() {
            return rawValue == null ? "" : decode(rawValue);
        }
    }
}
