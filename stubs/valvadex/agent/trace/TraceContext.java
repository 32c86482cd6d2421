// Stand-in for the Valvadex agent (not served anywhere): one transaction, its trace and what it hands to the next one.
package valvadex.agent.trace;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;

public class TraceContext {
	// project code and this agent's object id
	static final String POID = Configure.getInstance().getValue("pcode", "0") + "," + HashUtil.hash(ManagementFactory.getRuntimeMXBean().getName());

	public final String serviceName;
	public final long txid = KeyGen.next();
	public final long start = System.currentTimeMillis();
	public final List<Object> profile = new ArrayList<>();
	public long mtid;
	public boolean mtid_build_checked;
	public String mcallerTraceparentValue;
	public long mcaller_stepId;
	public String caller_poid;
	public long caller_txid;
	public String caller_spec;

	public TraceContext(String serviceName) {
		this.serviceName = serviceName;
	}

	public int getElapsedTime() {
		return (int) (System.currentTimeMillis() - start);
	}

	public static String transferPOID() {
		return POID;
	}

	public static long getNextCallerStepId() {
		return KeyGen.next();
	}

	public void setCallerPOID(String poid) {
		caller_poid = poid;
	}

	public String transferSPEC_URL1() {
		return serviceName;
	}

	public void setTransferSPEC_URL1(String spec) {
		caller_spec = spec;
	}

	// mtid,caller txid,caller step id
	public String transferMTID_CALLERTX(long stepId) {
		return mtid + "," + txid + "," + stepId;
	}

	public void setTransferMTID_CALLERTX(String value) {
		String[] f = value.split(",");
		try {
			caller_txid = Long.parseLong(f[1]);
			mcaller_stepId = Long.parseLong(f[2]);
			mtid = Long.parseLong(f[0]);
			mtid_build_checked = mtid != 0;
		} catch (RuntimeException e) {
			// a malformed value gives no caller
		}
	}

	// W3C version-traceid-parentid-flags: the trace id ends with the mtid, the parent id is the step id
	public String trasferMTID_TRACEPARENT(long stepId) {
		return mtid == 0 ? null : String.format("00-%032x-%016x-01", mtid, stepId);
	}
}
