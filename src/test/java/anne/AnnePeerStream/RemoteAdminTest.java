package anne.AnnePeerStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import anne.net.NetworkParametersAnneTestnet;
import anne.peer.Peer;

import brs.util.Convert;

import normelia.crypto.AnneCrypto;

import com.google.gson.JsonObject;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A remote admin's signed commands as a node with the admin (nid 12345) configured vets them. */
class RemoteAdminTest {

    private static final String ADMIN_SECRET = "admin secret";

    /** A peer of the given nid that records which of its methods were called. */
    private static Peer peer(long nid, List<String> calls) {
        return (Peer) Proxy.newProxyInstance(Peer.class.getClassLoader(), new Class<?>[] {Peer.class},
            (proxy, method, args) -> {
                calls.add(method.getName());
                return method.getName().equals("getAnnodeNid") ? nid : null;
            });
    }

    private static String sign(String text, String secret) {
        return Convert.toHexString(AnneCrypto.getInstance().sign(Convert.toBytes(text), secret));
    }

    @Test
    void aSynctomeWithABadSignatureLeavesThePeerBlacklisted() {
        new NetworkParametersAnneTestnet();
        remote_admin ra = new remote_admin(new String[] {"12345", "SYNCTOME"});
        ra.publicKey = AnneCrypto.getInstance().getPublicKey(ADMIN_SECRET);
        List<String> calls = new ArrayList<>();

        String result = ra.vetCmd(peer(12345L, calls), new JsonObject(), "SYNCTOME", sign("12345cmd1", "not the admin"), "cmd1");

        assertEquals("bad signature in SYNCTOME of remote admin request", result);
        assertFalse(calls.contains("unBlacklist"), calls.toString());
    }

    @Test
    void aMistypedAdminNidIsSkippedAndTheOtherAdminsStay() {
        REMOTE_ADMINS admins = new REMOTE_ADMINS(List.of("12x45:SYNCTOME", "12345:SYNCTOME"));

        assertNotNull(admins.getRemoteAdmin(12345L));
    }
}
