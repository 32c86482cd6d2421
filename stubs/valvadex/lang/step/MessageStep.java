// Stand-in for the Valvadex agent (not served anywhere): a message on a transaction's trace.
package valvadex.lang.step;

public class MessageStep {
	public int hash;
	public int start_time;
	public String desc;
}
