/*
 * Checks Kafka header propagation between a producer transaction bound to the thread and a
 * consumer context filled by recvKafkaHeader. The tests cover caller linkage, header profiling,
 * tolerance of a malformed traceparent, and the send with mtrace off. Settings here are
 * process-wide statics or system properties, so reset() restores the ones the tests change.
 */
package valvadex.spring3;

import static org.junit.jupiter.api.Assertions.*;

import org.apache.kafka.common.header.internals.RecordHeaders;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;

class KafkaProfileTest {
	@AfterEach
	void reset() {
		TraceContextManager.setLocalContext(null);
		ConfMTrace.mtrace_enabled = true;
		System.clearProperty("trace_kafka_header_enabled");
	}

	/**
	 * Receives into a fresh, unbound context, as a consumer thread would.
	 */
	static TraceContext receive(RecordHeaders headers) {
		TraceContext ctx = new TraceContext("consumer");
		KafkaProfile.recvKafkaHeader(ctx, "orders", headers);
		return ctx;
	}

	@Test
	void roundTripLinksTheTwoTransactions() {
		TraceContext producer = new TraceContext("/send");
		TraceContextManager.setLocalContext(producer);
		RecordHeaders headers = new RecordHeaders();
		long stepId = KafkaProfile.sendKafkaHeader(headers);
		TraceContext consumer = receive(headers);
		assertNotEquals(0, producer.mtid);
		assertEquals(producer.mtid, consumer.mtid);
		assertEquals(stepId, consumer.mcaller_stepId);
		// Producer and consumer run in one JVM, so the caller poid equals this process's own POID.
		assertEquals(TraceContext.transferPOID(), consumer.caller_poid);
		assertEquals(producer.txid, consumer.caller_txid);
	}

	@Test
	void headerProfilingHidesIgnoredKeysAndCutsLongValues() {
		System.setProperty("trace_kafka_header_enabled", "true");
		ConfTrace.trace_http_header_ignore_keys.add("secret");
		RecordHeaders headers = new RecordHeaders();
		headers.add("secret", "pw".getBytes());
		headers.add("long", "a".repeat(2000).getBytes());
		MessageStep step = (MessageStep) receive(headers).profile.get(0);
		assertEquals("KAFKA-HEADERS", DataTextAgent.MESSAGE.get(step.hash));
		// The value of an ignored key is shown as '#'.
		assertTrue(step.desc.contains("secret=#\n"));
		// The 2000-character value is expected cut to its first 1024 characters.
		assertTrue(step.desc.contains("long=" + "a".repeat(1024) + "\n"));
	}

	@Test
	void malformedTraceparentIsToleratedAndTheMtidComesFromTheRate() {
		for (String traceparent : new String[] { "00-abc-01", "00-zzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzz-0000000000000001-01" }) {
			RecordHeaders headers = new RecordHeaders();
			headers.add(ConfMTrace._trace_mtrace_traceparent_key, traceparent.getBytes());
			TraceContext ctx = receive(headers);
			assertNotEquals(0, ctx.mtid);
			assertTrue(ctx.mtid_build_checked);
		}
	}

	@Test
	void sendAddsNoHeaderWhenMtraceIsOff() {
		// With mtrace off, the send is expected to return step id 0 and write no header.
		ConfMTrace.mtrace_enabled = false;
		TraceContextManager.setLocalContext(new TraceContext("/send"));
		RecordHeaders headers = new RecordHeaders();
		assertEquals(0, KafkaProfile.sendKafkaHeader(headers));
		assertEquals(0, headers.toArray().length);
	}
}
