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

    @Test
    void theAdminsRightsCheckSignatureSentOnByAnotherPeerRunsNoCommand() {
        new NetworkParametersAnneTestnet();
        REMOTE_ADMINS admins = new REMOTE_ADMINS(List.of("12345:SYNCTOME"));
        admins.getRemoteAdmin(12345L).publicKey = AnneCrypto.getInstance().getPublicKey(ADMIN_SECRET);
        // what the admin's checkRights request carried to the peer of nid 777
        JsonObject request = new JsonObject();
        request.addProperty("admin_nid", "12345");
        request.addProperty("cmd", "SYNCTOME");
        request.addProperty("cmdid", "cmd2");
        request.addProperty("sig_hex", sign("12345cmd2", ADMIN_SECRET));
        List<String> calls = new ArrayList<>();

        String result = admins.auditRemoteAdminRequest(peer(777L, calls), request);

        assertEquals("the requesting peer is not the admin", result);
        assertFalse(calls.contains("unBlacklist"), calls.toString());
    }
}
