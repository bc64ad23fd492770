// Stand-in for the device's tun interface, which Robolectric lacks: adds detachFd() to Robolectric's
// ParcelFileDescriptor shadow. It hands over the real fd and keeps the descriptor reachable, so the
// garbage collector never closes the fd that its new owner holds.
package stubs.tun;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableParcelFileDescriptor extends ShadowParcelFileDescriptor {
    private static final List<ShadowDetachableParcelFileDescriptor> DETACHED = new CopyOnWriteArrayList<>();

    @Implementation
    protected int detachFd() {
        DETACHED.add(this);
        return getFd();
    }
}
