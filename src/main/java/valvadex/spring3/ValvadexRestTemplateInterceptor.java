/*
 * Traces each HTTP exchange made through a RestTemplate it is registered on. registerInterceptor
 * appends one instance per template. intercept then builds an HttpCallSpec from the request URI,
 * adds propagation headers, starts the call record, runs the rest of the chain, and ends the
 * record with the status or the exception. Without a local trace context, the request passes
 * through untraced.
 */
package valvadex.spring3;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.support.InterceptingHttpAccessor;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.util.StringUtil;

/**
 * RestTemplate interceptor 기반 HTTP 호출 추적.
 */
public class ValvadexRestTemplateInterceptor implements ClientHttpRequestInterceptor {

	/**
	 * RestTemplate에 인터셉터를 등록합니다.
	 * 이미 등록되어 있으면 다시 등록하지 않습니다.
	 */
	public static void registerInterceptor(Object restTemplate) {
		try {
			// A template that is not an InterceptingHttpAccessor fails the cast, and the failure
			// is only logged. Otherwise the new interceptor is appended to the list returned by
			// getInterceptors, after any interceptors already there.
			InterceptingHttpAccessor accessor = (InterceptingHttpAccessor) restTemplate;
			List<ClientHttpRequestInterceptor> interceptors = accessor.getInterceptors();
			for (int i = 0; i < interceptors.size(); i++) {
				if (interceptors.get(i) instanceof ValvadexRestTemplateInterceptor) {
					return;
				}
			}
			interceptors.add(new ValvadexRestTemplateInterceptor());
		} catch (Throwable t) {
			Logger.println("RestTemplate", 10, "registerInterceptor", t);
		}
	}

	@Override
	public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return execution.execute(request, body);
		}

		final HttpCallSpec spec = new HttpCallSpec();
		spec.driver = "RestTemplate";

		URI uri = request.getURI();
		if (uri != null) {
			spec.host = uri.getHost();
			spec.port = uri.getPort();
			spec.url = uri.getPath();
			if (StringUtil.isEmpty(spec.url)) spec.url = "/";

			// query string 캡처 — spec.url에 직접 concat.
			if (WeaveConf.trace_resttemplate_query_string_enabled) {
				String query = uri.getRawQuery();
				if (query != null && query.length() > 0) {
					spec.url = spec.url + "?" + query;
				}
			}
			if(spec.port <= 0) {
				if( "https".equals(uri.getScheme()) ) {
					spec.port = 443;
				}else {
					spec.port = 80;
				}
			}
		}

		// mtrace header 삽입
		try {
			// Headers are added in the same order as in $$transfer, and a step id is taken
			// whenever mtrace is on. Any failure is swallowed, and the headers added so far stay
			// on the request.
			if (ConfMTrace.mtrace_enabled) {
				TraceHttpc.setRatedMtraceKey(ctx);
				request.getHeaders().add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
				if (ConfMTrace.stat_mtrace_enabled) {
					request.getHeaders().add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
				}
				spec.stepId = TraceContext.getNextCallerStepId();
				if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
					request.getHeaders().add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(spec.stepId));
				}
				if (ConfMTrace.mtrace_traceparent_enabled) {
					String traceparent = ctx.trasferMTID_TRACEPARENT(spec.stepId);
					if (traceparent != null) {
						request.getHeaders().add(ConfMTrace._trace_mtrace_traceparent_key, traceparent);
					}
				}
			}
		} catch (Throwable t) {}

		// The call is started after the headers so that spec.stepId is set, and before execute so
		// that the timing covers the rest of the chain.
		HttpcContext hctx = TxHttpC.startHttpCall(spec);
		int status = 0;
		String reason = null;
		Throwable thr = null;

		try {
			ClientHttpResponse response = execution.execute(request, body);
			try {
				// The reason stays null for 200 and holds the status text for other codes. A
				// failure while reading either leaves the defaults in place.
				status = response.getStatusCode().value();
				reason = status == 200 ? null : response.getStatusText();
			} catch (Throwable t) {}
			return response;
		} catch (IOException e) {
			thr = e;
			throw e;
		} catch (RuntimeException e) {
			thr = e;
			throw e;
		} finally {
			try {
				// Failures while ending the record are swallowed so that the response or exception
				// goes through unchanged.
				TxHttpC.endHttpCall(hctx, status, reason, thr);
			} catch (Throwable t) {}
		}
	}
}
