// Stand-in for the Valvadex agent (not served anywhere): marks a class whose methods are woven into the class of the same name.
package valvadex.agent.api.weaving;

public @interface Weaving {
}
