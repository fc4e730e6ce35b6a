package anne.peer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anne.net.NetworkParametersAnneTestnet;
import anne.utils.Conversions;

import brs.Account;
import brs.TransactionType;
import brs.services.AccountService;

import normelia.crypto.AnneCrypto;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

/** Signatures of users whose account is not on chain yet, checked against the key they pass. */
class EcomsTest {

    @Test
    void aPassedKeyCountsOnlyForTheNidItBelongsTo() {
        new NetworkParametersAnneTestnet();
        // no account is on chain
        TransactionType.init((AccountService) Proxy.newProxyInstance(AccountService.class.getClassLoader(),
            new Class<?>[] {AccountService.class}, (proxy, method, args) -> null));
        AnneCrypto ac = AnneCrypto.getInstance();
        String message = "BASED_TYPING_SIGNAL::cable::user";
        byte[] userKey = ac.getPublicKey("ecoms test user");
        byte[] otherKey = ac.getPublicKey("ecoms test other");
        long userNid = Account.getId(userKey);

        String userSig = Conversions.bytesToHex(ac.sign(message, ac.getPrivateKey("ecoms test user")));
        assertTrue(Ecoms.verifySig(message, userSig, userNid, Conversions.bytesToHex(userKey)));

        String otherSig = Conversions.bytesToHex(ac.sign(message, ac.getPrivateKey("ecoms test other")));
        assertFalse(Ecoms.verifySig(message, otherSig, userNid, Conversions.bytesToHex(otherKey)),
            "another key signs for the user's nid");
        TransactionType.init(null);
    }
}
