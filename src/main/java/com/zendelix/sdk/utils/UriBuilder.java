package com.zendelix.sdk.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Builds a URL from scheme, authority, path segments and query parameters, which can also be
 * removed again. Segments and parameters are percent-encoded when built.
 */
public class UriBuilder {

	private String mScheme;
	private String mAuthority;
	private final List<String> mPath = new ArrayList<>();
	private final List<Map.Entry<String, String>> mQuery = new ArrayList<>();

	public UriBuilder scheme(String scheme) {
		mScheme = scheme;
		return this;
	}

	public UriBuilder authority(String authority) {
		mAuthority = authority;
		return this;
	}

	/**
	 * A path with slashes ("elpro/modes") adds one segment for each part.
	 */
	public UriBuilder appendPath(String segment) {
		if (segment == null || segment.indexOf('/') < 0) {
			mPath.add(segment);
			return this;
		}
		for (String part : segment.split("/")) {
			if (!part.isEmpty()) {
				mPath.add(part);
			}
		}
		return this;
	}

	/**
	 * Removes every path segment equal to the given one.
	 */
	public UriBuilder removePath(String segment) {
		mPath.removeIf(s -> s != null && s.equals(segment));
		return this;
	}

	/**
	 * A null value adds the key without "=".
	 */
	public UriBuilder appendQueryParameter(String key, String value) {
		mQuery.add(new AbstractMap.SimpleEntry<>(key, value));
		return this;
	}

	/**
	 * Removes every parameter with the given key.
	 */
	public UriBuilder removeQueryParameter(String key) {
		mQuery.removeIf(e -> e.getKey() != null && e.getKey().equals(key));
		return this;
	}

	/**
	 * The encoded query without the leading "?", e.g. "a=1&b=x%20y".
	 */
	public String createQuery() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : mQuery) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(encode(e.getKey()));
			if (e.getValue() != null) {
				sb.append('=').append(encode(e.getValue()));
			}
		}
		return sb.toString();
	}

	/**
	 * The full URL, e.g. "https://host/a/b?c=d".
	 */
	public String build() {
		StringBuilder sb = new StringBuilder();
		if (mScheme != null) {
			sb.append(mScheme).append("://");
		}
		if (mAuthority != null) {
			sb.append(mAuthority);
		}
		for (String segment : mPath) {
			sb.append('/').append(encode(segment));
		}
		String query = createQuery();
		if (!query.isEmpty()) {
			sb.append('?').append(query);
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return build();
	}

	/**
	 * Joins the tokens' string values with the delimiter; null tokens are skipped and a null
	 * collection gives "".
	 */
	public static String joinTokens(CharSequence delimiter, Iterable<?> tokens) {
		return joinTokens(delimiter, tokens, token -> token);
	}

	/**
	 * Joins what the mapper makes of each token; null tokens and null results are skipped.
	 */
	public static <T> String joinTokens(CharSequence delimiter, Iterable<T> tokens, Function<? super T, ?> mapper) {
		StringBuilder sb = new StringBuilder();
		if (tokens == null) {
			return "";
		}
		for (Iterator<T> it = tokens.iterator(); it.hasNext(); ) {
			T token = it.next();
			Object value = token != null ? mapper.apply(token) : null;
			if (value == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(delimiter);
			}
			sb.append(value);
		}
		return sb.toString();
	}

	/**
	 * The decoded parameters of a query string like "a=1&b=2" (a leading "?" is ignored), in
	 * order; a key without "=" maps to "".
	 */
	public static Map<String, String> parseQuery(String query) {
		Map<String, String> result = new LinkedHashMap<>();
		if (query == null) {
			return result;
		}
		if (query.startsWith("?")) {
			query = query.substring(1);
		}
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq >= 0 ? pair.substring(0, eq) : pair;
			String value = eq >= 0 ? pair.substring(eq + 1) : "";
			result.put(decode(key), decode(value));
		}
		return result;
	}

	private static String encode(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "_-!.~'()*".indexOf(c) >= 0) {
				sb.append(c);
			} else {
				sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
					.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
			}
		}
		return sb.toString();
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}
}
