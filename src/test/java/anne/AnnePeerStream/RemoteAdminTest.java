package anne.AnnePeerStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import anne.net.NetworkParametersAnneTestnet;
import anne.peer.Peer;

import brs.util.Convert;

import normelia.crypto.AnneCrypto;

import com.google.gson.JsonObject;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A remote admin's signed commands as a node with the admin configured vets them. */
class RemoteAdminTest {

    @Test
    void aSynctomeWithABadSignatureLeavesThePeerBlacklisted() {
        new NetworkParametersAnneTestnet();
        remote_admin ra = new remote_admin(new String[] {"12345", "SYNCTOME"});
        ra.publicKey = AnneCrypto.getInstance().getPublicKey("admin secret");
        List<String> calls = new ArrayList<>();
        Peer peer = (Peer) Proxy.newProxyInstance(Peer.class.getClassLoader(), new Class<?>[] {Peer.class},
            (proxy, method, args) -> {
                calls.add(method.getName());
                return null;
            });
        byte[] otherSig = AnneCrypto.getInstance().sign(Convert.toBytes("12345cmd1"), "not the admin");

        String result = ra.vetCmd(peer, new JsonObject(), "SYNCTOME", Convert.toHexString(otherSig), "cmd1");

        assertEquals("bad signature in SYNCTOME of remote admin request", result);
        assertFalse(calls.contains("unBlacklist"), calls.toString());
    }
}
