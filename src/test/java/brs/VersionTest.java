package brs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void versionsOrderByNumberAndAPreReleaseComesBeforeItsRelease() {
        assertTrue(Version.parse("v1.10.0").isGreaterThan(Version.parse("v1.9.9")));
        assertTrue(Version.parse("v1.6.0").isGreaterThan(Version.parse("v1.6.0-rc.2")));
        assertTrue(Version.parse("v1.6.0-rc.10").isGreaterThan(Version.parse("v1.6.0-rc.2")));
        assertTrue(Version.parse("1.6.0").isGreaterThanOrEqualTo(Version.parse("v1.6.0")));
        assertFalse(Version.parse("v1.6.0-rc.2").isGreaterThanOrEqualTo(Version.parse("v1.6.0")));
        assertTrue(Version.parse("v1.7.0-dev").isPrelease());
        assertFalse(Version.parse("v1.7.0").isPrelease());
        assertEquals("v1.7.0-dev", Version.parse("1.7.0-dev").toString());
    }

    @Test
    void malformedVersionsAreRefusedAndEmptyIsNotSet() {
        assertThrows(IllegalArgumentException.class, () -> Version.parse("1.6"));
        assertThrows(IllegalArgumentException.class, () -> Version.parse("v1.x.0"));
        assertThrows(IllegalArgumentException.class, () -> Version.parse("v1.6.0-"));
        assertTrue(Version.EMPTY.isNotSet());
        assertFalse(Version.parse("v0.0.1").isNotSet());
    }
}
