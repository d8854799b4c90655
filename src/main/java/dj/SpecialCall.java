package dj;

/**
 * A call of a conference that is dialed out by the screener or the studio
 */
public class SpecialCall
{
    public enum Type { SCREENER_DIAL, STUDIO_DIAL }

    public String callId;
    public Type   type;

    public SpecialCall(String callId, Type type)
    {
	this.callId = callId;
	this.type = type;
    }

    /**
     * Gives "callId type", e.g. "call5 STUDIO_DIAL", the form listed under Special Calls in the
     * info dump.
     */
    public String toString()
    {
	return callId + " " + type;
    }
}
