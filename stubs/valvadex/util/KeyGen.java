// Stand-in for the Valvadex agent (not served anywhere): random keys, never 0.
package valvadex.util;

import java.util.concurrent.ThreadLocalRandom;

public class KeyGen {
	public static long next() {
		long key = ThreadLocalRandom.current().nextLong();
		return key == 0 ? 1 : key;
	}
}
