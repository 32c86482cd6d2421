/*
 * Carries trace propagation over Kafka record headers. On consume, recvKafkaHeader copies the
 * headers into a string map, can record them as a profile message step, and passes them to
 * recvMtrace. recvMtrace fills the caller and transaction ids on the context and, if no id
 * arrived, assigns a sampled one through createId. On produce, sendKafkaHeader writes the same
 * propagation headers as bytes and returns the caller step id it used.
 */
package valvadex.spring3;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.MTraceHelper;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;

public class KafkaProfile {

	/**
	 * Shared log budget; the post-decrement ">= 0" test logs at most 31 failures, counting from 30
	 * down to 0.
	 */
	static int mtraceErrorCount = 30;

	public static void recvKafkaHeader( TraceContext ctx, String topic, Headers headers ) {
		if (ctx == null) {
			return;
		}
		Configure conf = Configure.getInstance();
		// Read from Configure on every call, defaulting to off. When both header capture and
		// mtrace are off, the headers are not read at all.
		boolean trace_kafka_header_enabled = conf.getBoolean("trace_kafka_header_enabled", false);
		if( !trace_kafka_header_enabled && !ConfMTrace.mtrace_enabled ) {
			return;
		}

		Map<String, String> mapHeader = new HashMap<>();
		if( headers != null ) {
			headers.forEach( h -> {
				int len = 0;
				try {
				// A null value is stored as the text "null". Values over 1024 bytes are cut to
				// their first 1024 bytes and then decoded with the platform charset, and a
				// repeated key keeps its last value. If reading fails, "byte[n]" records the
				// length seen so far.
				byte[] b = h.value();
				if (b == null) {
					mapHeader.put( h.key(), "null");
				} else {
					len = b.length;
					if( len > 1024 ) {
						 mapHeader.put( h.key(), new String( b, 0, 1024) );
					} else {
						mapHeader.put( h.key(), new String( b ) );
					}
				}
				} catch( Exception e ) {
					mapHeader.put( h.key(), new StringBuilder("byte[").append( len ).append("]").toString() );
				}
			});
		}

		if( trace_kafka_header_enabled ) {
			int start_time = ctx.getElapsedTime();
			int hash = HashUtil.hash("KAFKA-HEADERS");
			DataTextAgent.MESSAGE.add(hash, "KAFKA-HEADERS");
			MessageStep step = new MessageStep();
			step.hash = hash;
			step.start_time = start_time;
			StringBuilder vb = new StringBuilder();
			// Lines follow HashMap order, not header order, and keys on the ignore list show "#"
			// in place of their value.
			for (String key : mapHeader.keySet()) {
				vb.append(key).append("=");
				if (ConfTrace.trace_http_header_ignore_keys.hasKey(key)) {
					vb.append("#\n");
				} else {
					vb.append(StringUtil.limiting(mapHeader.get(key), 1024)).append("\n");
				}
			}
			step.desc =  vb.toString();
			ctx.profile.add(step);
		}

		if( ConfMTrace.mtrace_enabled ) {
			try {
				recvMtrace(ctx, mapHeader);
			} catch (Throwable t) {
				Logger.println("KafkaMTrace", 10, t);
			}
		}
	}


	private static void recvMtrace(TraceContext ctx, Map<String,String> mapHeader) {
		// W3C trace-context (parse first)
		String traceparent = mapHeader.get(ConfMTrace._trace_mtrace_traceparent_key);
		boolean hasTraceparentKey = false;
		long traceparentStepId = 0;
		long traceparentMtid = 0;
		if (traceparent != null) {
			hasTraceparentKey = true;
			// Expects "version-traceid-parentid-flags". The trace id's characters from index 16
			// become mtid and the parent id becomes the caller step id, so
			// "00-0000000000000000000000000000abcd-00000000000000ff-01" gives mtid 43981 and step
			// 255.
			String[] parts = traceparent.trim().split("-");
			if (parts.length >= 4) {
				String mcallerTraceIdValue = parts[1];
				ctx.mcallerTraceparentValue = mcallerTraceIdValue;
				try {
					String mtidHex = mcallerTraceIdValue.substring(16);
					traceparentMtid = Long.parseUnsignedLong(mtidHex, 16);
					ctx.mtid = traceparentMtid;
					// A parsed mtid of 0 leaves mtid_build_checked unset, so the fallback at the
					// end may still assign an id.
					if (ctx.mtid != 0) {
						ctx.mtid_build_checked = true;
					}
				} catch (Throwable t) {
					if( mtraceErrorCount-- >= 0) Logger.println("traceparent", t);
				}
				try {
					traceparentStepId = Long.parseUnsignedLong(parts[2], 16);
					ctx.mcaller_stepId = traceparentStepId;
				} catch (Throwable t) {
					if( mtraceErrorCount-- >= 0) Logger.println("traceparent", t);
				}
			}
		}

		boolean hasCallerTx = false;
		String poid = mapHeader.get( ConfMTrace._trace_mtrace_poid_key );
		// The caller-tx and spec headers are read only when a poid header came in.
		if( poid != null ) {
			ctx.setCallerPOID( poid );

			// mid
			if (ConfMTrace.mtid_mtrace_enabled) {
				String mstt = mapHeader.get(ConfMTrace._trace_mtrace_caller_key);
				if (mstt != null) {
					ctx.setTransferMTID_CALLERTX(mstt);
					hasCallerTx = true;
				}
			}

			// spec -- stat_mtrace_enabled only
			if (ConfMTrace.stat_mtrace_enabled) {
				String val = mapHeader.get(ConfMTrace._trace_mtrace_spec_key1);
				if (val != null && val.length() > 0) {
					ctx.setTransferSPEC_URL1(val);
				}
			}
		}
		// This runs whenever the header was present, even when it had fewer than four parts; in
		// that case both values passed are 0.
		if (hasTraceparentKey) {
			MTraceHelper.applyTraceparentCaller(ctx, traceparentStepId, traceparentMtid);
		}

		if( ConfMTrace._custom_trace_header_enabled ) {
			MTraceHelper.applyCustomTrace(ctx, mapHeader.get( ConfMTrace.custom_trace_header_key ), hasCallerTx, traceparentMtid);
		}
		// createId supplies an id only when no header fixed one, and the id it returns may itself
		// be 0.
		if (!ctx.mtid_build_checked) {
			ctx.mtid = createId();
			ctx.mtid_build_checked = true;
		}
	}

	/**
	 * Returns 0 when mtrace_rate is 0 or less. Otherwise, unless all transactions are traced, an
	 * id is kept only if its hundreds and thousands digits fall below the rate. For example,
	 * 123456 gives 1234 % 100 = 34, which is kept at rate 50 but returns 0 at rate 30.
	 */
	static long createId() {
		if (ConfMTrace.mtrace_rate <= 0) {
			return 0;
		}
		if (ConfMTrace.mtrace_alltx_enabled) {
			return KeyGen.next();
		} else {
			long next = KeyGen.next();
			if (Math.abs((next / 100) % 100) < ConfMTrace.mtrace_rate) {
				return next;
			}
		}
		return 0;
	}

	/**
	 * Returns 0 when mtrace is off or no context exists. A step id is taken only when a caller
	 * header is written; otherwise the traceparent is built with 0. Any exception is logged,
	 * headers already added stay, and the step id reached so far is returned.
	 */
	public static long sendKafkaHeader( Headers headers ) {
		long stepId = 0;
		try {
			if( ConfMTrace.mtrace_enabled ) {
				TraceContext ctx = TraceContextManager.getLocalContext();
				if (ctx != null) {
					TraceHttpc.setRatedMtraceKey(ctx);
					headers.add( ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID().getBytes() );

					 if( ConfMTrace.stat_mtrace_enabled ) {
						headers.add( ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1().getBytes() );
					 }

					if( ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0 ) {
						stepId = TraceContext.getNextCallerStepId();
						// mstt
						headers.add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId).getBytes());
					}
					// W3C trace-context
					if (ConfMTrace.mtrace_traceparent_enabled) {
						String traceparent = ctx.trasferMTID_TRACEPARENT(stepId);
						if (traceparent != null) {
							headers.add(ConfMTrace._trace_mtrace_traceparent_key, traceparent.getBytes());
						}
					}
				}
			}
		} catch( Throwable t ) {
			Logger.println("A134", 10, t);
		}
		return stepId;
	}
}
