/*
 * Holds one call log record as public fields that the constructor fills from its arguments;
 * PhoneBookManager appends such records to a list per conference.
 */
package dj;

/**
 * An entry of a conference's call log
 */
public class CallLogEntry
{
    public String  name;
    public String  phoneNumber;
    public String  location;
    public boolean blackListed;
    public String  topic;
    public boolean incoming;
    /**
     * Start time and duration are kept as the strings passed in, with no parsing or range check.
     */
    public String  startTime;
    public String  duration;

    public CallLogEntry(String name,
			String phoneNumber,
			String location,
			boolean blackListed,
			String topic,
			boolean incoming,
			String startTime,
			String duration
			)
    {
	this.name = name;
	this.phoneNumber = phoneNumber;
	this.location = location;
	this.blackListed = blackListed;
	this.topic = topic;
	this.incoming = incoming;
	this.startTime = startTime;
	this.duration = duration;
    }
}
