/*
 * Stand-in for the device VPN behind android.net.VpnService.Builder, a host part Robolectric
 * lacks (its builder throws on the String overloads and establish() gives null). This shadow,
 * named in robolectric.properties, accepts the builder calls, keeps what was asked, and
 * establish() opens a real read/write descriptor (a temp file) in place of the tun interface.
 * Its detachFd() hands out the raw fd (the framework's own needs libcore's FileDescriptor members,
 * missing on the JVM) and leaves it open until the descriptor is closed.
 */
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    private static volatile ShadowVpnBuilder sLastEstablished;

    @RealObject
    private VpnService.Builder mReal;
    public int mtu;
    public String session;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> disallowedApps = new ArrayList<>();

    /** The builder whose establish() ran last, or null. */
    public static ShadowVpnBuilder lastEstablished() {
        return sLastEstablished;
    }

    @Resetter
    public static void reset() {
        sLastEstablished = null;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return mReal;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return mReal;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return mReal;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return mReal;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return mReal;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApps.add(packageName);
        return mReal;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        ParcelFileDescriptor pfd = new ParcelFileDescriptor(
                ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)) {
            @Override
            public int detachFd() {
                return getFd();
            }
        };
        sLastEstablished = this;
        return pfd;
    }
}
