/*
 * Wraps RestTemplate.execute with HTTP-call tracing and picks one of two modes per call from
 * WeaveConf.trace_resttemplate_interceptor_enabled. In interceptor mode it attaches a
 * ValvadexRestTemplateInterceptor to this instance once and leaves the tracing to that
 * interceptor. Otherwise, when a trace context exists, it builds an HttpCallSpec from the URL and
 * URI variables. It then swaps the request callback and response extractor for wrappers: the first
 * injects propagation headers via $$transfer and starts the call, and the second captures the
 * status. The wrappers pass their results to the finally block through holder objects, and the
 * finally block ends the call.
 */
package org.springframework.web.client;

import java.io.IOException;
import java.net.URL;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.lang.Nullable;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.lang.ref.INT;
import valvadex.lang.ref.OBJECT;
import valvadex.spring3.WeaveConf;
import valvadex.spring3.ValvadexRestTemplateInterceptor;
import valvadex.util.StringUtil;

@Weaving
public class RestTemplate {
	// 동일 RestTemplate 인스턴스에 interceptor가 중복 등록되는 것을 방지
	private volatile boolean valvadex_interceptor_added = false;
	@Nullable
	public <T> T execute(String url, HttpMethod method, @Nullable RequestCallback requestCallback, @Nullable ResponseExtractor<T> responseExtractor, Object... uriVariables) throws RestClientException {
		// Holders are used instead of plain locals because the anonymous wrappers below can only
		// capture effectively final variables, yet they must hand the call context, status and
		// reason back to the finally block.
		final OBJECT<HttpcContext> hctxRef = new OBJECT();
		RestClientException thr = null;
		final INT status = new INT();
		final OBJECT<String> reason = new OBJECT();
		
		// interceptor 모드 여부
		boolean interceptorMode = WeaveConf.trace_resttemplate_interceptor_enabled;
		
		try {
			// interceptorMode is read once, so the try and finally blocks agree even if the
			// setting changes during the call.
			if (interceptorMode) {
				// RestTemplate에 ValvadexRestTemplateInterceptor를 자동 등록
				// 같은 인스턴스에 중복 등록 방지
				if (!valvadex_interceptor_added) {
					// registerInterceptor logs its own failures, so the flag is still set and
					// registration is not retried on this instance. registerInterceptor also scans
					// the list for an existing instance, so the flag only spares that scan.
					ValvadexRestTemplateInterceptor.registerInterceptor(this);
					valvadex_interceptor_added = true;
				}
				// interceptor 모드에서는 기존 OriginMethod.call만 수행
				// interceptor가 HTTP 호출을 자동 추적함
			} else {
				// profiling 모드: 이 메서드에서 직접 추적
				TraceContext ctx = TraceContextManager.getLocalContext();
				// Without a local context nothing is wrapped, and the finally block still calls
				// endHttpCall with a null call context and status 0.
				if (ctx != null) {
					final HttpCallSpec spec = new HttpCallSpec();
		
					spec.driver = "RestTemplate";
		
					try {
						URL urlObj = new URL(url);
						spec.url = urlObj.getPath();
						if (StringUtil.isEmpty(spec.url)) spec.url = "/";
						spec.host = urlObj.getHost();
						spec.port = urlObj.getPort();
						if(spec.port <= 0) {
							if( "https".equals( urlObj.getProtocol() ) ) {
								spec.port = 443;
							}else {
								spec.port = 80;
							}
						}
					} catch (Exception e2) {
						// A string that java.net.URL rejects, such as "/v1/items" with no
						// protocol, leaves url and host empty and the port untouched.
						spec.url = "";
						spec.host = "";
					}
		
					// The variables are joined with commas, so ["a", 7, null] becomes "a,7,null".
					if (uriVariables != null && uriVariables.length > 0) {
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < uriVariables.length; i++) {
							if (i > 0) sb.append(',');
							sb.append(uriVariables[i]);
						}
						spec.parameter = sb.toString();
					}
		
					final RequestCallback requestCallbackOrg = requestCallback;
					requestCallback = new RequestCallback() {
						public void doWithRequest(ClientHttpRequest request) throws IOException {
							// This runs while the request is being prepared. Headers go in before
							// startHttpCall so that spec.stepId is set, and then the caller's own
							// callback runs, if there is one. If the call fails before this
							// callback runs, hctxRef stays null.
							spec.stepId = $$transfer(request.getHeaders(), ctx);
							hctxRef.value = TxHttpC.startHttpCall(spec);
							if (requestCallbackOrg != null) {
								requestCallbackOrg.doWithRequest(request);
							}
						}
					};
		
		
					final ResponseExtractor<T> responseExtractorOrg = responseExtractor;
					responseExtractor = new ResponseExtractor<T>() {
		
		
						public T extractData(ClientHttpResponse response) throws IOException {
							try {
								// Failures while reading the status are swallowed so that tracing
								// never blocks extraction. If the extractor never runs, status
								// stays 0.
								status.value = response.getStatusCode().value();
								reason.value = status.value == 200 ? null : response.getStatusText();
							} catch (Throwable e1) {
							}
							return responseExtractorOrg == null ? null : responseExtractorOrg.extractData(response);
						}
					};
				}
			}
			
			return OriginMethod.callRestClientException();
			} catch (RestClientException e) {
				// Only RestClientException is recorded; other exceptions pass through with thr
				// left null.
				thr = e;
				throw e;
		} finally {
			// interceptor 모드에서는 endHttpCall 불필요 (interceptor가 처리)
			if (!interceptorMode) {
				try {
					// Errors from endHttpCall are swallowed so they never replace the result or
					// the exception.
					TxHttpC.endHttpCall(hctxRef.value, status.value, reason.value, thr);
				} catch (Throwable e) {
				}
			}
		}
	}
	
	/**
	 * Adds propagation headers and returns the caller step id. It returns 0 when mtrace is off or
	 * when anything throws, and any headers already added stay on the request. A step id is taken
	 * whenever mtrace is on, even when ctx.mtid is 0 and no caller header is written.
	 */
	static long $$transfer( HttpHeaders headers, TraceContext ctx ) {
		try {
			if( ConfMTrace.mtrace_enabled == false ) return 0;
			TraceHttpc.setRatedMtraceKey(ctx);
			headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
			if (ConfMTrace.stat_mtrace_enabled) {
				// spec
				headers.add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
			}
			long stepId = TraceContext.getNextCallerStepId();
			if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
				// mstt
				headers.add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
			}
			// W3C trace-context
			if (ConfMTrace.mtrace_traceparent_enabled) {
				String traceparent = ctx.trasferMTID_TRACEPARENT(stepId);
				if (traceparent != null) {
					headers.add(ConfMTrace._trace_mtrace_traceparent_key, traceparent);
				}
			}
			return stepId;
		} catch( Throwable e ) {
		}
		return 0;
	}
}
