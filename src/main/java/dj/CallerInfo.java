/*
 * Holds the state of one caller line of a conference as public fields. The no-argument constructor
 * and initialize() give the same idle values, so a line object can be reset and reused instead of
 * replaced. toString joins the fields into one line of name=value pairs.
 */
package dj;

/**
 * One caller line of a conference
 */
public class CallerInfo
{
    public String  stateString;
    public String  lineId;
    public String  callId;
    public String  name;
    public String  location;
    public String  topic;
    public boolean blackListed;
    public String  phoneNumber;
    public long    startTime;
    public int     volume;
    public boolean isBusy;
    public String  payload;
    /**
     * The full constructor does not take this value, so it stays at 0 there until it is assigned
     * directly, and initialize() puts it back to 0.
     */
    public long    elapsedTime;

    /**
     * An idle line
     */
    public CallerInfo()
    {
	initialize();
    }

    public CallerInfo(String stateString,
		      String lineId,
		      String callId,
		      String name,
		      String location,
		      String topic,
		      boolean blackListed,
		      String phoneNumber,
		      long startTime,
		      int volume,
		      boolean isBusy,
		      String payload
		      )
    {
	this.stateString = stateString;
	this.lineId = lineId;
	this.callId = callId;
	this.name = name;
	this.location = location;
	this.topic = topic;
	this.blackListed = blackListed;
	this.phoneNumber = phoneNumber;
	this.startTime = startTime;
	this.volume = volume;
	this.isBusy = isBusy;
	this.payload = payload;
    }

    /**
     * Put the line back to idle
     */
    public void initialize()
    {
	// Every field, elapsedTime included, goes back to its idle value, so a reset line keeps
	// nothing of its last call.
	stateString = "IDLE";
	lineId = null;
	callId = null;
	name = null;
	location = null;
	topic = null;
	blackListed = false;
	phoneNumber = null;
	startTime = 0;
	volume = 0;
	isBusy = false;
	payload = null;
	elapsedTime = 0;
    }

    public void setBusy()
    {
	// Only sets the flag; in this class only initialize() clears it.
	isBusy = true;
    }

    public String toString()
    {
	// payload is left out of this text, while elapsedTime is included.
	return stateString + " lineId=" + lineId + " callId=" + callId +
	    " name=" + name + " location=" + location + " topic=" + topic +
	    " blackListed=" + blackListed + " phoneNumber=" + phoneNumber +
	    " startTime=" + startTime + " volume=" + volume + " isBusy=" + isBusy +
	    " elapsedTime=" + elapsedTime;
    }
}
