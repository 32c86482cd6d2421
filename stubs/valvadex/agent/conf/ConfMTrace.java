// Stand-in for the Valvadex agent (not served anywhere): multi-transaction settings, read from Configure.
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfMTrace {
	static final Configure conf = Configure.getInstance();
	public static boolean mtrace_enabled = conf.getBoolean("mtrace_enabled", true);
	public static boolean stat_mtrace_enabled = conf.getBoolean("stat_mtrace_enabled", true);
	public static boolean mtid_mtrace_enabled = conf.getBoolean("mtid_mtrace_enabled", true);
	public static boolean mtrace_traceparent_enabled = conf.getBoolean("mtrace_traceparent_enabled", true);
	public static boolean mtrace_alltx_enabled = conf.getBoolean("mtrace_alltx_enabled", false);
	// percentage of transactions that get a new mtid
	public static int mtrace_rate = conf.getInt("mtrace_rate", 100);
	public static String _trace_mtrace_poid_key = conf.getValue("trace_mtrace_poid_key", "x-valvadex-poid");
	public static String _trace_mtrace_spec_key1 = conf.getValue("trace_mtrace_spec_key1", "x-valvadex-spec");
	public static String _trace_mtrace_caller_key = conf.getValue("trace_mtrace_caller_key", "x-valvadex-mtid");
	public static String _trace_mtrace_traceparent_key = conf.getValue("trace_mtrace_traceparent_key", "traceparent");
	public static String custom_trace_header_key = conf.getValue("custom_trace_header_key", "");
	public static boolean _custom_trace_header_enabled = !custom_trace_header_key.isEmpty();
}
