// Stand-in for the Valvadex agent (not served anywhere): the transaction bound to each thread.
package valvadex.agent.trace;

public class TraceContextManager {
	private static final ThreadLocal<TraceContext> local = new ThreadLocal<>();

	public static TraceContext getLocalContext() {
		return local.get();
	}

	// binds a transaction to this thread; null ends it
	public static void setLocalContext(TraceContext ctx) {
		local.set(ctx);
	}
}
