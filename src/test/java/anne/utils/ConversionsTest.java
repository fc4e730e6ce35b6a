package anne.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import brs.util.Convert;

import org.junit.jupiter.api.Test;

/** Ids are signed longs inside the node and unsigned decimal text outside it. */
class ConversionsTest {

    @Test
    void idsCrossBetweenSignedAndUnsignedAtTheEdges() {
        assertEquals(-1L, Conversions.getSignedLong("18446744073709551615"));
        assertEquals(Long.MIN_VALUE, Conversions.getSignedLong("9223372036854775808"));
        assertEquals(Long.MAX_VALUE, Conversions.getSignedLong("9223372036854775807"));
        assertEquals(0L, Conversions.getSignedLong("0"));
        assertEquals(-1883656844156229160L, Conversions.getSignedLong("-1883656844156229160"));
        assertEquals(7777777777000000095L, Conversions.getSignedLong("7777777777000000095L"));

        assertEquals("18446744073709551615", Conversions.getUnsignedString(-1L));
        assertEquals("9223372036854775808", Conversions.getUnsignedString(Long.MIN_VALUE));
        assertEquals("16563087229553322456", Conversions.getUnsignedString(-1883656844156229160L));
        assertNull(Conversions.getUnsignedString((Long) null));

        assertEquals(-1L, Convert.parseUnsignedLong("18446744073709551615"));
        assertEquals("9223372036854775808", Convert.toUnsignedLong(Long.MIN_VALUE));
    }

    @Test
    void textThatIsNoIdIsRefused() {
        assertNull(Conversions.getSignedLong("18446744073709551616"));
        assertNull(Conversions.getSignedLong("defaultValue"));
        assertNull(Conversions.getSignedLong(" "));
        assertThrows(IllegalArgumentException.class, () -> Convert.parseUnsignedLong("18446744073709551616"));
        assertEquals(0L, Convert.parseUnsignedLong(null));
    }
}
