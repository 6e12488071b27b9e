/*
 * Host part of the start and the tests: Robolectric's KeyguardManager shadow calls the dismiss
 * callback it is given, while MainActivity asks for the dismissal with none, as the platform
 * allows. This takes a null callback as a device does: an unlocked keyguard needs nothing, a
 * locked one without a secure lock is dismissed.
 */
package ch.plum.bfbc2;

import android.app.Activity;
import android.app.KeyguardManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyguardManager;

@Implements(KeyguardManager.class)
public class HostKeyguardManager extends ShadowKeyguardManager {
    @Implementation
    protected void requestDismissKeyguard(Activity activity, KeyguardManager.KeyguardDismissCallback callback) {
        if (callback != null) super.requestDismissKeyguard(activity, callback);
        else if (isKeyguardLocked() && !isKeyguardSecure()) setKeyguardLocked(false);
    }
}
