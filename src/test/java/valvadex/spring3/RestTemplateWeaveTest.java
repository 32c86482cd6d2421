/*
 * Starts a JDK HttpServer on a free loopback port. It answers "ok", or 404 under /missing, and
 * keeps each request's headers in received. Each test optionally binds a TraceContext, calls
 * through a new RestTemplate, and checks the HttpcContext steps left on the trace and the
 * traceparent the server saw. reset() unbinds the thread and turns both weave flags off, because
 * they are process-wide statics.
 */
package valvadex.spring3;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.client.support.InterceptingHttpAccessor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

// Spring's RestTemplate, woven by the agent stand-in that surefire starts with -javaagent
class RestTemplateWeaveTest {
	static HttpServer server;
	static String base;
	/**
	 * It is written on the server's handler thread and read on the test thread, hence volatile.
	 */
	static volatile Headers received;

	@BeforeAll
	static void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			received = ex.getRequestHeaders();
			// Content length 2 matches the two bytes of "ok".
			ex.sendResponseHeaders(ex.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, 2);
			ex.getResponseBody().write("ok".getBytes());
			// close() completes the exchange so the client's read returns.
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@AfterEach
	void reset() {
		TraceContextManager.setLocalContext(null);
		WeaveConf.trace_resttemplate_interceptor_enabled = false;
		WeaveConf.trace_resttemplate_query_string_enabled = false;
	}

	static TraceContext begin() {
		TraceContext ctx = new TraceContext("/test");
		TraceContextManager.setLocalContext(ctx);
		return ctx;
	}

	static RestOperations rest() {
		// compiled against the weave, the class is Spring's at run time
		return (RestOperations) (Object) new RestTemplate();
	}

	@Test
	void profilingModeRecordsTheCallAndSendsTraceparent() {
		TraceContext ctx = begin();
		// The template keeps its placeholders as the url, and "x",7 become the parameter "x,7".
		assertEquals("ok", rest().getForObject(base + "/hello/{a}/{b}", String.class, "x", 7));
		assertEquals(1, ctx.profile.size());
		HttpcContext call = (HttpcContext) ctx.profile.get(0);
		assertEquals("RestTemplate", call.spec.driver);
		assertEquals("127.0.0.1", call.spec.host);
		assertEquals(server.getAddress().getPort(), call.spec.port);
		assertEquals("/hello/{a}/{b}", call.spec.url);
		assertEquals("x,7", call.spec.parameter);
		assertEquals(200, call.status);
		assertNull(call.reason);
		assertEquals(ctx.trasferMTID_TRACEPARENT(call.spec.stepId), received.getFirst("traceparent"));
	}

	@Test
	void profilingModeRecordsRestClientException() {
		TraceContext ctx = begin();
		// A 404 makes RestTemplate throw HttpClientErrorException, and assertSame checks that the
		// very same exception is recorded as the error.
		RestClientException e = assertThrows(RestClientException.class, () -> rest().getForObject(base + "/missing", String.class));
		assertSame(e, ((HttpcContext) ctx.profile.get(0)).error);
	}

	@Test
	void noTransactionGoesThroughUntraced() {
		assertEquals("ok", rest().getForObject(base + "/hello", String.class));
		// received holds the headers of this call's request, which carries no traceparent without
		// a transaction.
		assertNull(received.getFirst("traceparent"));
	}

	@Test
	void interceptorModeRegistersOneInterceptor() {
		// Set before rest() builds the template. The query-string flag is switched on only between
		// the two calls, so the first url is recorded without its query and the second with it.
		WeaveConf.trace_resttemplate_interceptor_enabled = true;
		TraceContext ctx = begin();
		RestOperations rest = rest();
		rest.getForObject(base + "/hello?x=1", String.class);
		WeaveConf.trace_resttemplate_query_string_enabled = true;
		assertThrows(RestClientException.class, () -> rest.getForObject(base + "/missing?y=2", String.class));
		// Two calls still leave a single interceptor on the template.
		assertEquals(1, ((InterceptingHttpAccessor) rest).getInterceptors().size());
		HttpcContext first = (HttpcContext) ctx.profile.get(0), second = (HttpcContext) ctx.profile.get(1);
		assertEquals("/hello", first.spec.url);
		assertEquals(200, first.status);
		assertEquals("/missing?y=2", second.spec.url);
		assertEquals(404, second.status);
		// "Not Found" is the reason phrase of status 404.
		assertEquals("Not Found", second.reason);
		assertEquals(ctx.trasferMTID_TRACEPARENT(second.spec.stepId), received.getFirst("traceparent"));
	}
}
