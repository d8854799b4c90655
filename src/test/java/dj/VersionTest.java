/*
 * Checks that Version.compare orders dotted versions field by field as numbers, ignores a letter
 * suffix and takes a missing last field as zero.
 */
package dj;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VersionTest {

    @Test
    public void versionsCompareFieldByFieldAsNumbers() {
        assertTrue(Version.compare("2.0.15", "2.0.6") > 0);
        assertTrue(Version.compare("1.9", "1.10") < 0);
        assertTrue(Version.compare("2.0.6", "2.0.6b") == 0);
        assertEquals(0, Version.compare("2.0", "2.0.0"));
    }
}
