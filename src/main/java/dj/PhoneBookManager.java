/*
 * Keeps phone books and call logs per conference id in two static maps shared by all callers.
 * Every method is synchronized on the class, and a conference's book or log is created when its
 * first entry is added. The getters return the stored map or list itself, or null for a conference
 * that has had nothing added.
 */
package dj;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The phone books and call logs of the conferences, kept while the
 * server runs
 */
public class PhoneBookManager
{
    private static HashMap<String, HashMap<String, PhoneBookEntry>> phoneBooks =
	new HashMap<String, HashMap<String, PhoneBookEntry>>();

    private static HashMap<String, ArrayList<CallLogEntry>> callLogs =
	new HashMap<String, ArrayList<CallLogEntry>>();

    public static synchronized void addPhoneBookEntry(String conferenceId, PhoneBookEntry entry)
    {
	HashMap<String, PhoneBookEntry> phoneBook = phoneBooks.get(conferenceId);
	if (phoneBook == null) {
	    phoneBook = new HashMap<String, PhoneBookEntry>();
	    phoneBooks.put(conferenceId, phoneBook);
	}
	synchronized (phoneBook) {
	    // The key joins name and number with a backquote: the same name with another number is a
	    // second entry, and adding the same pair again replaces the earlier entry.
	    phoneBook.put(entry.name + "`" + entry.phoneNumber, entry);
	}
    }

    /**
     * Remove an entry by name and phone number.  Older clients send
     * the name alone, and then the phone number is the conference id.
     */
    public static synchronized void removePhoneBookEntry(String conferenceId, String name, String phoneNumber)
    {
	HashMap<String, PhoneBookEntry> phoneBook = phoneBooks.get(conferenceId);
	if (phoneBook == null)
	    return;
	// A null number, or one equal to the conference id, means a name-only removal: every entry
	// with that name goes, whatever its number.
	boolean nameOnly = phoneNumber == null || phoneNumber.equals(conferenceId);
	synchronized (phoneBook) {
	    phoneBook.values().removeIf(entry -> entry.name.equals(name) &&
					(nameOnly || entry.phoneNumber.equals(phoneNumber)));
	}
    }

    public static synchronized HashMap<String, PhoneBookEntry> getPhoneBookInfo(String conferenceId)
    {
	// The stored map itself is returned, not a copy, so later adds and removes show through it.
	return phoneBooks.get(conferenceId);
    }

    public static synchronized void addCallLogEntry(String conferenceId, CallLogEntry entry)
    {
	ArrayList<CallLogEntry> callLog = callLogs.get(conferenceId);
	if (callLog == null) {
	    callLog = new ArrayList<CallLogEntry>();
	    callLogs.put(conferenceId, callLog);
	}
	synchronized (callLog) {
	    // Entries stay in the order they were added, and duplicates are kept.
	    callLog.add(entry);
	}
    }

    public static synchronized ArrayList<CallLogEntry> getCallLogInfo(String conferenceId)
    {
	return callLogs.get(conferenceId);
    }
}
