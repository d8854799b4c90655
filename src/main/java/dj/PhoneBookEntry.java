package dj;

/**
 * An entry of a conference's phone book
 */
public class PhoneBookEntry
{
    public String  name;
    public String  phoneNumber;
    public String  location;
    public boolean blackListed;

    public PhoneBookEntry(String name, String phoneNumber, String location, boolean blackListed)
    {
	this.name = name;
	this.phoneNumber = phoneNumber;
	this.location = location;
	this.blackListed = blackListed;
    }

    /**
     * Strip the punctuation a phone number is written with: . ( ) - and spaces
     */
    public static String cleanPhoneNumber(String phoneNumber)
    {
	// Only these five characters are removed; "+", letters and other signs stay. "(555) 222-3333"
	// becomes "5552223333". A null number throws NullPointerException.
	return phoneNumber.replaceAll("[.() -]", "");
    }

    public String toString()
    {
	return name + " " + phoneNumber + " " + location + " " + blackListed;
    }
}
