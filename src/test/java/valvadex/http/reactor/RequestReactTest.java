/*
 * Starts a reactor-netty server on a free loopback port. Its handler wraps each request in
 * RequestReact, stores the raw uri as attribute k, and answers with URI, query, parameter names,
 * the values of a and b, and k read through a second wrapper, joined by '|'. The test checks three
 * requests against these fields.
 */
package valvadex.http.reactor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.server.HttpServer;

class RequestReactTest {
	@Test
	void readsReactorNettyRequests() {
		// the handler wraps each request as the agent's reactor-netty weave does
		DisposableServer server = HttpServer.create().host("127.0.0.1").port(0).handle((req, res) -> {
			RequestReact r = new RequestReact(req);
			r.setAttribute("k", req.uri());
			return res.sendString(Mono.just(r.getRequestURI() + "|" + r.getQueryString() + "|" + Collections.list(r.getParameterNames())
					+ "|" + r.getParameter("a") + "|" + r.getParameter("b") + "|" + new RequestReact(req).getAttribute("k")));
		}).bindNow();
		// The finally block frees the port even when an assertion fails.
		try {
			HttpClient client = HttpClient.create().baseUrl("http://127.0.0.1:" + server.port());
			// A repeated a is listed once, and getParameter gives its last value, 3.
			assertEquals("/p/q|a=1&b=2&a=3|[a, b]|3|2|/p/q?a=1&b=2&a=3", client.get().uri("/p/q?a=1&b=2&a=3").responseContent().aggregate().asString().block());
			// Without a query, the query and both values are null and no names are listed.
			assertEquals("/p|null|[]|null|null|/p", client.get().uri("/p").responseContent().aggregate().asString().block());
			// a key with no '=' takes no value and leaves the other parameters as they are
			assertEquals("/p|f&a=1&b|[a]|1|null|/p?f&a=1&b", client.get().uri("/p?f&a=1&b").responseContent().aggregate().asString().block());
		} finally {
			server.disposeNow();
		}
	}
}
