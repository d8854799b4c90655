package dj;

/**
 * The server's version, and the comparison of dotted version strings
 */
public class Version
{
    private static final String VERSION = "1.0.0";

    public static String getVersion()
    {
	return VERSION;
    }

    /**
     * Compare two dotted versions field by field as numbers.  A
     * missing field counts as 0.
     *
     * @return negative, 0 or positive as a is before, equal to or after b
     */
    public static int compare(String a, String b)
    {
	String[] aFields = a.split("\\.");
	String[] bFields = b.split("\\.");
	// Runs to the longer length, so "1.0" equals "1.0.0". Fields compare as numbers: "2.0.5" comes
	// before "2.0.20" even though, as strings, it sorts after.
	for (int i = 0; i < Math.max(aFields.length, bFields.length); i++) {
	    int n = Integer.compare(field(aFields, i), field(bFields, i));
	    if (n != 0)
		return n;
	}
	return 0;
    }

    /**
     * The leading digits of a field, or 0 when there are none
     */
    private static int field(String[] fields, int i)
    {
	// "2rc1" reads as 2 and "beta" as 0. A field of more digits than an int holds throws
	// NumberFormatException.
	String digits = i < fields.length ? fields[i].replaceAll("\\D.*", "") : "";
	return digits.length() == 0 ? 0 : Integer.parseInt(digits);
    }
}
