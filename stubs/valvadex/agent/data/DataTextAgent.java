// Stand-in for the Valvadex agent (not served anywhere): the texts that steps name by hash.
package valvadex.agent.data;

import java.util.concurrent.ConcurrentHashMap;

public class DataTextAgent extends ConcurrentHashMap<Integer, String> {
	public static final DataTextAgent MESSAGE = new DataTextAgent();

	public void add(int hash, String text) {
		putIfAbsent(hash, text);
	}
}
