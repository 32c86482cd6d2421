/*
 * Adapts a reactor-netty HttpServerRequest to the agent's Request interface. Headers, method and
 * remote address are read from the request on each call. The query string is split out of the raw
 * URI and parsed into a parameter map once, in the constructor. Attributes go to a static map
 * keyed by request id, which all instances share.
 */
package valvadex.http.reactor;

import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import reactor.netty.http.server.HttpServerRequest;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.util.EmptyEnumeration;
import valvadex.agent.api.util.IteratorEnumeration;
import valvadex.util.StringKeyLinkedMap;

public class RequestReact implements Request {

	HttpServerRequest req;
	String queryString;
	Map<String, String> m;
	/**
	 * Shared budget for parse-error logs: the post-decrement test lets the first 10 failures be
	 * logged.
	 */
	static int cnt = 10;

	public RequestReact(HttpServerRequest req) {
		this.req = req;
		String uri = this.req.uri();
		int queryIndex = uri.indexOf("?");
		this.queryString = null;
		// A '?' at index 0 is ignored, and "/items?" yields an empty query string that parses to
		// an empty map.
		if (queryIndex > 0) {
			this.queryString = uri.substring(queryIndex + 1);
		}
		try {
			// m is still null at this point, so only the presence of a query string matters.
			if (this.queryString != null && (this.m == null || this.m.size() == 0)) {
				Map<String, String> m = new HashMap<String, String>();
				char[] chars = this.queryString.toCharArray();
				StringBuilder sb = new StringBuilder();
				boolean isKey = true;
				String key = null;
				String val = null;
				// Each '=' or '&' toggles between key and value. For example, "a=1&b=2" yields
				// {a=1, b=2}. A key with no '=' is dropped. Values are not URL-decoded, and a
				// repeated key keeps its last value.
				for (int i = 0; i < chars.length; i++) {
					switch (chars[i]) {
					case '=':
					case '&':
						if (isKey && chars[i] == '&') {
							sb = new StringBuilder();
							break;
						}
						// An '=' inside a value ends that value. For "x=1=2&y=3", x=1 is stored,
						// "2" starts a key that the following '&' discards, and then y=3 is
						// stored.
						if (isKey) {
							key = sb.toString();
							sb = new StringBuilder();
						} else {
							val = sb.toString();
							sb = new StringBuilder();
							m.put(key, val);
						}
						isKey = !isKey;
						break;
					default:
						sb.append(chars[i]);
						break;
					}
				}
				// Stores a value that is still open at the end of the string, so "a=" yields a="".
				if (!isKey) {
					val = sb.toString();
					if (key != null && val != null) {
						m.put(key, val);
					}
				}
				// m is assigned only after a full parse, so a failure leaves m null and the
				// request has no parameters.
				this.m = m;
			}
		} catch (Throwable t) {
			if (cnt-- > 0) {
				Logger.println("Spring Boot 3", "queryString parsing error", t);
			}
		}
	}

	@Override
	public Enumeration getHeaderNames() {
		Set<String> names = this.req.requestHeaders().names();
		return new IteratorEnumeration(names.iterator());
	}

	@Override
	public Enumeration getParameterNames() {
		if (m == null) {
			return new EmptyEnumeration();
		}
		return new IteratorEnumeration(this.m.keySet().iterator());
	}

	@Override
	public String getHeader(String key) {
		return this.req.requestHeaders().get(key);
	}

	@Override
	public String getParameter(String key) {
		if (this.m != null) {
			return this.m.get(key);
		} else {
			return null;
		}
	}

	@Override
	public String getRequestURI() {
		try {
			// On any failure from path(), falls back to the raw URI with its query removed.
			return "/" + this.req.path();
		} catch (Throwable t) {
			return safePath();
		}
	}

	@Override
	public StringBuffer getRequestURL() {
		try {
			return new StringBuffer("/" + this.req.path());
		} catch (Throwable t) {
			return new StringBuffer(safePath());
		}
	}

	// raw uri에서 query string을 떼어낸 경로
	private String safePath() {
		String uri = this.req.uri();
		if (uri == null) return "/";
		int queryIndex = uri.indexOf('?');
		if (queryIndex >= 0) uri = uri.substring(0, queryIndex);
		// "api/x?y=1" gives "/api/x", while "?q" and "" both give "/".
		if (uri.isEmpty()) return "/";
		return uri.charAt(0) == '/' ? uri : "/" + uri;
	}

	@Override
	public String getMethod() {
		return this.req.method().name();
	}

	@Override
	public String getQueryString() {
		return this.queryString;
	}

	@Override
	public String getContentType() {
		return getHeader("Content-Type");
	}

	@Override
	public String getRemoteAddr() {
		InetSocketAddress addr = this.req.remoteAddress();
		return addr == null ? "0.0.0.0" : addr.getAddress().getHostAddress();
	}

	@Override
	public void setCharacterEncoding(String enc) {
		// 반응형에서 불필요
	}

	@Override
	public boolean isSupportAttr() {
		return false;
	}

	@Override
	public Object getAttribute(String key) {
		String reqid = this.req.requestId();
		if (reqid != null) {
			// Attributes are kept in reqmap under the request id, not in this object, so instances
			// for the same request id share them. Without a request id, reads return null and
			// writes are dropped.
			return reqmap.intern(reqid).get(key);
		}
		return null;
	}

	/**
	 * Static map shared by all requests. create returns a fresh HashMap for each key the map
	 * builds, and setMax(500) limits how many ids are held.
	 */
	static StringKeyLinkedMap<Map<String, Object>> reqmap = new StringKeyLinkedMap<Map<String, Object>>() {

		@Override
		protected Map<String, Object> create(String key) {
			return new HashMap<String, Object>();
		}
	}.setMax(500);

	@Override
	public void setAttribute(String key, Object value) {
		String reqid = this.req.requestId();
		if (reqid != null) {
			reqmap.intern(reqid).put(key, value);
		}
	}

}
