// Stand-in for the device's tun interface, which Robolectric lacks: a shadow of VpnService.Builder
// that accepts the addresses, DNS servers and routes, and establishes a ParcelFileDescriptor over a
// real open file that stands for the tun.
package stubs.tun;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    @RealObject private VpnService.Builder realObject;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realObject;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realObject;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realObject;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
