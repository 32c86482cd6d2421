// Stand-in for the Valvadex agent (not served anywhere): applies what a received call says of its caller.
package valvadex.agent.trace;

import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

public class MTraceHelper {
	public static void applyTraceparentCaller(TraceContext ctx, long stepId, long mtid) {
		if (mtid == 0) return;
		ctx.mtid = mtid;
		ctx.mtid_build_checked = true;
		ctx.mcaller_stepId = stepId;
	}

	// the same custom header value gives the same mtid, unless a caller gave one
	public static void applyCustomTrace(TraceContext ctx, String value, boolean hasCallerTx, long traceparentMtid) {
		if (StringUtil.isEmpty(value) || hasCallerTx || traceparentMtid != 0) return;
		ctx.mtid = HashUtil.hash(value);
		ctx.mtid_build_checked = true;
	}
}
