package normelia.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import normelia.crypto.AnneCrypto;
import normelia.util.AnneUtils;

import org.junit.jupiter.api.Test;

class AnneAddressTest {

    @Test
    void anAddressRoundTripsFromAnIdAndBack() {
        long id = -4203298114587329023L;
        AnneAddress fromId = AnneAddress.fromEither(Long.toUnsignedString(id));
        String text = fromId.getFullAddress();
        assertTrue(text.matches("A-[2-9A-Z]{4}-[2-9A-Z]{4}-[2-9A-Z]{4}-[2-9A-Z]{4}"), text);
        assertEquals(id, AnneAddress.fromEither(text).getSignedLongId());
        assertEquals(id, AnneAddress.fromEither(text.toLowerCase()).getSignedLongId());
        assertEquals(Long.toUnsignedString(id), AnneAddress.fromEither(Long.toString(id)).getID());
        assertNull(fromId.getPublicKeyString());
    }

    @Test
    void aWrongCheckOrChangedIdIsRefused() {
        String text = AnneAddress.fromEither("11111193152608197523").getFullAddress();
        char last = text.charAt(text.length() - 1);
        String badCheck = text.substring(0, text.length() - 1) + (last == 'Z' ? 'Y' : 'Z');
        assertThrows(IllegalArgumentException.class, () -> AnneAddress.fromEither(badCheck));
        char first = text.charAt(2);
        String badId = text.substring(0, 2) + (first == '3' ? '4' : '3') + text.substring(3);
        assertThrows(IllegalArgumentException.class, () -> AnneAddress.fromEither(badId));
        assertThrows(IllegalArgumentException.class, () -> AnneAddress.fromEither("B" + text.substring(1)));
    }

    @Test
    void anAddressCarriesOnlyItsOwnAccountsKey() {
        AnneCrypto ac = AnneCrypto.getInstance();
        AnneAddress alice = ac.getAddressFromPassphrase("alice");
        AnneAddress read = AnneAddress.fromEither(alice.toString());
        assertEquals(alice.getSignedLongId(), read.getSignedLongId());
        assertEquals(ac.toHexString(ac.getPublicKey("alice")), read.getPublicKeyString());
        String withBobsKey = alice.getFullAddress() + "-" + ac.toHexString(ac.getPublicKey("bob"));
        assertThrows(IllegalArgumentException.class, () -> AnneAddress.fromEither(withBobsKey));
    }

    @Test
    void theNetworkPrefixIsPrintedAndFurtherPrefixesAreRead() {
        String mainnet = AnneAddress.fromEither("42").getFullAddress();
        try {
            AnneUtils.setAddressPrefix("T-A");
            String testnet = AnneAddress.fromEither("42").getFullAddress();
            assertEquals("T-" + mainnet, testnet);
            assertEquals(42L, AnneAddress.fromEither(testnet).getSignedLongId());
            assertEquals(42L, AnneAddress.fromEither(mainnet).getSignedLongId());
        } finally {
            AnneUtils.setAddressPrefix("A");
        }
    }
}
