// Stand-in for the Valvadex agent (not served anywhere): a mutable reference.
package valvadex.lang.ref;

public class OBJECT<T> {
	public T value;
}
