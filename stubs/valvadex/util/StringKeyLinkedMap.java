// Stand-in for the Valvadex agent (not served anywhere): a map by text key that drops its oldest entry past its max.
package valvadex.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class StringKeyLinkedMap<V> extends LinkedHashMap<String, V> {
	private int max = Integer.MAX_VALUE;

	public StringKeyLinkedMap<V> setMax(int max) {
		this.max = max;
		return this;
	}

	// the value that intern puts under a new key
	protected V create(String key) {
		return null;
	}

	public synchronized V intern(String key) {
		V v = get(key);
		if (v == null && (v = create(key)) != null) put(key, v);
		return v;
	}

	protected boolean removeEldestEntry(Map.Entry<String, V> eldest) {
		return size() > max;
	}
}
