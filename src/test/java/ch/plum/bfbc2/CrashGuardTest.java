package ch.plum.bfbc2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** A custom driver that never presented a frame is replaced by the system driver, and told once. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostPowerManager.class, HostKeyguardManager.class})
public class CrashGuardTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void driverThatNeverBootedFallsBackAndIsToldOnce() throws Exception {
        Ui.prefs().edit().putString("driver", "custom").commit();
        MainActivity a = Ui.launch(new Intent());
        Ui.click(a, "Drivers");
        Ui.pickDriver(a, Ui.write(new File(tmp.getRoot(), "broken.so"), "so"), "Custom driver broken installed");
        Ui.write(new File(Ui.external("user"), ".vk_boot_pending"), "");
        Ui.startGame(new Intent());
        String log = Ui.log();
        assertTrue(log, log.contains("falling back to system") && log.contains("vulkan driver: system"));
        String notice = "The driver broken failed to start; the system driver was used";
        // The game still runs in this process, so the launcher is hidden: its notice is read.
        assertTrue(notice(Ui.launch(new Intent())).equals(notice));
        assertFalse(notice(Ui.launch(new Intent())).equals(notice));
    }

    private static String notice(MainActivity a) throws Exception {
        return (String) LauncherTest.field(LauncherTest.field(a, "launcher"), "notice");
    }
}
