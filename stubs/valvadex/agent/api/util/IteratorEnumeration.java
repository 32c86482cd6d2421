// Stand-in for the Valvadex agent (not served anywhere): an iterator read as an enumeration.
package valvadex.agent.api.util;

import java.util.Enumeration;
import java.util.Iterator;

public class IteratorEnumeration implements Enumeration {
	private final Iterator it;

	public IteratorEnumeration(Iterator it) {
		this.it = it;
	}

	public boolean hasMoreElements() {
		return it.hasNext();
	}

	public Object nextElement() {
		return it.next();
	}
}
