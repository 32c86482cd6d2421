package valvadex.spring3;

import valvadex.agent.Configure;

/**
 * Settings of this module's weaves, read once from the agent's Configure. Both are off unless set.
 */
public class WeaveConf {
	public static boolean trace_resttemplate_interceptor_enabled = Configure.getInstance().getBoolean("trace_resttemplate_interceptor_enabled", false);
	public static boolean trace_resttemplate_query_string_enabled = Configure.getInstance().getBoolean("trace_resttemplate_query_string_enabled", false);
}
