// Stand-in for the Valvadex agent (not served anywhere): trace settings, read from Configure.
package valvadex.agent.conf;

import java.util.HashSet;

import valvadex.agent.Configure;

public class ConfTrace {
	// comma separated header names whose values are not shown
	public static final Keys trace_http_header_ignore_keys = new Keys(Configure.getInstance().getValue("trace_http_header_ignore_keys", ""));

	public static class Keys extends HashSet<String> {
		Keys(String csv) {
			for (String k : csv.split(",")) {
				if (!k.isBlank()) add(k.trim().toLowerCase());
			}
		}

		public boolean hasKey(String key) {
			return key != null && contains(key.toLowerCase());
		}
	}
}
