// Stand-in for the Valvadex agent (not served anywhere): one outgoing call, kept on the transaction's trace when it ends.
package valvadex.agent.trace;

import valvadex.agent.api.trace.HttpCallSpec;

public class HttpcContext {
	public TraceContext ctx;
	public HttpCallSpec spec;
	public int start_time;
	public int elapsed;
	public int status;
	public String reason;
	public Throwable error;
}
