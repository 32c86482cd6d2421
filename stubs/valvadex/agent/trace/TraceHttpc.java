// Stand-in for the Valvadex agent (not served anywhere): gives a transaction its mtid before it calls out.
package valvadex.agent.trace;

import valvadex.agent.conf.ConfMTrace;
import valvadex.util.KeyGen;

public class TraceHttpc {
	// a new mtid for mtrace_rate percent of the transactions that have none yet
	public static void setRatedMtraceKey(TraceContext ctx) {
		if (ctx.mtid != 0 || ctx.mtid_build_checked) return;
		ctx.mtid_build_checked = true;
		long next = KeyGen.next();
		if (ConfMTrace.mtrace_rate > 0 && (ConfMTrace.mtrace_alltx_enabled || Math.abs((next / 100) % 100) < ConfMTrace.mtrace_rate)) {
			ctx.mtid = next;
		}
	}
}
