package anne.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class AES256Test {

    @Test
    void textOpensOnlyWithTheSameSecret() {
        String sealed = AES256.encrypt("9f86d081884c7d65", "meet at 7");
        assertEquals("meet at 7", AES256.decrypt("9f86d081884c7d65", sealed));
        assertNull(AES256.decrypt("9f86d081884c7d66", sealed));
    }
}
