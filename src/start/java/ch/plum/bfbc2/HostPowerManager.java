/*
 * Host part of the start and the tests: Robolectric's PowerManager shadow keeps thermal listeners
 * added without an executor, while MainActivity adds its listener with one, which Robolectric's
 * thermal service refuses. This takes that call into the same listener set, so that
 * ShadowPowerManager.setCurrentThermalStatus reaches MainActivity as a device's status change would.
 */
package ch.plum.bfbc2;

import android.os.PowerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.concurrent.Executor;

@Implements(PowerManager.class)
public class HostPowerManager extends ShadowPowerManager {
    @Implementation
    protected void addThermalStatusListener(Executor executor, PowerManager.OnThermalStatusChangedListener listener) {
        addThermalStatusListener(listener);
    }
}
