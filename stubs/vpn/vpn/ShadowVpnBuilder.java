/*
 * Stand-in for the VPN device: a Robolectric shadow of VpnService.Builder, whose own methods cannot run
 * on a JVM (addAddress throws NoSuchMethodError). It records the session, addresses, DNS servers and
 * allowed families of the last tunnel built. establish() hands back a file descriptor as the
 * tunnel, or null, as Android does, while VpnService.prepare asks for the user's permission.
 */
package vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

    public static String session;
    public static final List<String> addresses = new ArrayList<>();
    public static final List<String> dnsServers = new ArrayList<>();
    public static final List<Integer> families = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder setSession(String name) {
        session = name;
        addresses.clear();
        dnsServers.clear();
        families.clear();
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // No check of the address or prefix length, unlike Android, which throws
        // IllegalArgumentException for an invalid one.
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder allowFamily(int family) {
        families.add(family);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        // A temporary file takes the place of the tun interface Android would create, so no
        // packets flow through it.
        File tunnel = File.createTempFile("tun", null);
        tunnel.deleteOnExit();
        return ParcelFileDescriptor.open(tunnel, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
