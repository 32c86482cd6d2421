// Stand-in for the Valvadex agent (not served anywhere): a mutable int.
package valvadex.lang.ref;

public class INT {
	public int value;
}
