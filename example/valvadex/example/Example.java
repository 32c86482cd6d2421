/*
 * Starts a reactor-netty server on a free loopback port whose handler wraps each request in
 * RequestReact and answers with what the wrapper reads, then drives it from a transaction bound to
 * the main thread. First it makes RestTemplate calls in the default mode, then in interceptor and
 * query-string mode, and prints the HttpcContext steps that call() takes off the trace after each
 * request. Next it sends Kafka headers from that transaction, unbinds it, and receives them into a
 * consumer TraceContext with header profiling on. Last it fetches two pages with a reactor-netty
 * HttpClient and disposes the server.
 */
package valvadex.example;

import java.util.Collections;

import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.springframework.http.client.support.InterceptingHttpAccessor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.server.HttpServer;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.http.reactor.RequestReact;
import valvadex.lang.step.MessageStep;
import valvadex.spring3.KafkaProfile;
import valvadex.spring3.WeaveConf;

/**
 * The application that the agent stand-in is attached to (-javaagent). It does the host's part only:
 * it binds transactions to its thread and wraps each reactor-netty request in RequestReact, as the agent's weaves would.
 */
public class Example {
	public static void main(String[] args) {
		// the page answers with what RequestReact saw of the request, /missing with 404
		DisposableServer server = HttpServer.create().host("127.0.0.1").port(0).handle((req, res) -> {
			// The 404 goes out before any wrapping, so the RestTemplate calls to /missing end in a
			// Spring client error that call() catches.
			if (req.uri().startsWith("/missing")) return res.status(404).send();
			RequestReact r = new RequestReact(req);
			// The attribute is read back through a second RequestReact of the same request, which
			// shows whether attributes live on the request rather than on the wrapper.
			r.setAttribute("valvadex_seen", "yes");
			StringBuilder sb = new StringBuilder("  uri=" + r.getRequestURI() + " url=" + r.getRequestURL() + " method=" + r.getMethod()
					+ " query=" + r.getQueryString() + " content-type=" + r.getContentType() + " remote=" + r.getRemoteAddr()
					+ " attribute=" + new RequestReact(req).getAttribute("valvadex_seen") + "\n  parameters:");
			// Names come as a raw Enumeration, hence the cast. RequestReactTest shows a repeated
			// name listed once, with its last value: a=1&b=2&a=3 gives a=3.
			for (Object name : Collections.list(r.getParameterNames())) sb.append(' ').append(name).append('=').append(r.getParameter((String) name));
			sb.append("\n  headers:");
			for (Object name : Collections.list(r.getHeaderNames())) sb.append("\n    ").append(name).append(": ").append(r.getHeader((String) name));
			return res.sendString(Mono.just(sb.toString()));
		}).bindNow();
		// port(0) lets the system pick a free port, which server.port() then reports.
		String base = "http://127.0.0.1:" + server.port();

		// compiled against the weave, the class is Spring's RestTemplate at run time
		RestOperations rest = (RestOperations) (Object) new RestTemplate();
		TraceContext ctx = new TraceContext("/example");
		// A call is recorded only while a transaction is bound to the calling thread;
		// RestTemplateWeaveTest checks that a call without one sends no traceparent.
		TraceContextManager.setLocalContext(ctx);
		System.out.println("== RestTemplate, profiling mode");
		// RestTemplate expands {name} from the varargs. The test shows the recorded url keeping
		// the template, with the variables comma-joined as the parameter ("x",7 gives "x,7").
		call(rest, ctx, base + "/hello/{name}", "valvadex");
		call(rest, ctx, base + "/missing");

		System.out.println("== RestTemplate, interceptor mode with query strings");
		// These are plain static fields, so setting them overrides the values read from Configure
		// when the class loaded. A fresh RestTemplate is built after they are set.
		WeaveConf.trace_resttemplate_interceptor_enabled = true;
		WeaveConf.trace_resttemplate_query_string_enabled = true;
		rest = (RestOperations) (Object) new RestTemplate();
		call(rest, ctx, base + "/hello/kim?lang=ko");
		call(rest, ctx, base + "/missing?id=7");
		// RestTemplate extends InterceptingHttpAccessor, so the cast holds; the test expects
		// exactly one interceptor even after two calls.
		System.out.println("  interceptors: " + ((InterceptingHttpAccessor) rest).getInterceptors());

		System.out.println("== Kafka send in transaction " + ctx.txid + " (mtid " + ctx.mtid + ")");
		RecordHeaders headers = new RecordHeaders();
		// The returned step id is the one the consumer later reports as its caller step id.
		long stepId = KafkaProfile.sendKafkaHeader(headers);
		// Ends the producer transaction on this thread; the receive below gets its context as an
		// argument.
		TraceContextManager.setLocalContext(null);
		// Header values are raw bytes, decoded here with the platform charset.
		for (Header h : headers) System.out.println("  " + h.key() + ": " + new String(h.value()));
		System.out.println("  step id: " + stepId);
		// This header is added after the send, so the receive step also lists a header the send
		// did not write.
		headers.add("app-order", "42".getBytes());
		System.setProperty("trace_kafka_header_enabled", "true");
		TraceContext consumer = new TraceContext("orders-consumer");
		KafkaProfile.recvKafkaHeader(consumer, "orders", headers);
		System.out.println("== Kafka receive in transaction " + consumer.txid);
		System.out.println("  mtid: " + consumer.mtid + ", caller poid: " + consumer.caller_poid + ", caller step id: " + consumer.mcaller_stepId);
		for (Object step : consumer.profile) {
			MessageStep m = (MessageStep) step;
			// The step's hash names its text in DataTextAgent.MESSAGE, and desc holds one
			// key=value line per header, indented here.
			System.out.println("  " + DataTextAgent.MESSAGE.get(m.hash) + " step:\n    " + m.desc.trim().replace("\n", "\n    "));
		}

		System.out.println("== reactor-netty requests as RequestReact sees them");
		// The header goes on every request, so the handler's getContentType shows text/plain.
		HttpClient client = HttpClient.create().headers(h -> h.add("Content-Type", "text/plain"));
		System.out.println(client.get().uri(base + "/items/list?a=1&b=2").responseContent().aggregate().asString().block());
		// Without a query, the test expects a null query string and no parameters.
		System.out.println(client.get().uri(base + "/items").responseContent().aggregate().asString().block());
		server.disposeNow();
	}

	/**
	 * Prints the page or the caught exception, then every step on the trace, which must all be
	 * HttpcContext. Clearing the trace at the end keeps each printout to the steps of its own
	 * call.
	 */
	static void call(RestOperations rest, TraceContext ctx, String url, Object... uriVariables) {
		try {
			System.out.println("  page:\n" + rest.getForObject(url, String.class, uriVariables));
		} catch (RestClientException e) {
			System.out.println("  page: " + e);
		}
		for (Object step : ctx.profile) {
			HttpcContext h = (HttpcContext) step;
			System.out.println("  recorded call: driver=" + h.spec.driver + " host=" + h.spec.host + " port=" + h.spec.port + " url=" + h.spec.url
					+ " parameter=" + h.spec.parameter + " step id=" + h.spec.stepId + " status=" + h.status + " reason=" + h.reason + " error=" + h.error);
		}
		ctx.profile.clear();
	}
}
