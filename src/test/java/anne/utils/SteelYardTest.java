package anne.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SteelYardTest {

    @Test
    void sharesWhoseSumPassesTheLongRangeAreMalformed() {
        List<List<Long>> recipients = Arrays.asList(Arrays.asList(1L, Long.MAX_VALUE), Arrays.asList(2L, Long.MAX_VALUE),
            Arrays.asList(3L, 3L));
        assertEquals(-1, SteelYard.weigh(recipients));
    }
}
