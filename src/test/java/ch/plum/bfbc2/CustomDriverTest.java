/*
 * Imports a file named turnip_custom.so through the driver picker and steps the driver choice on
 * twice. It checks that the page then names the custom driver. A game start follows, and the guest
 * log must show the custom choice with its name, its library file and the drivers/custom folder.
 */
package ch.plum.bfbc2;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** A custom driver imported and chosen reaches the guest. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostPowerManager.class, HostKeyguardManager.class})
public class CustomDriverTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void chosenCustomDriverReachesTheGuest() throws Exception {
        MainActivity a = Ui.launch(new Intent());
        Ui.click(a, "Drivers");
        Ui.pickDriver(a, Ui.write(new File(tmp.getRoot(), "turnip_custom.so"), "so"), "Custom driver turnip_custom installed");
        // Clicking the label that reads system, then the one that reads dd-turnip, steps the
        // choice on twice; labels are matched by prefix.
        Ui.click(a, "Vulkan driver: system");
        Ui.click(a, "Vulkan driver: dd-turnip");
        assertTrue(Ui.texts(a).contains("Custom driver: turnip_custom"));
        Ui.startGame(new Intent());
        String log = Ui.log();
        assertTrue(log, log.contains("AC_VK_DRIVER=custom") && log.contains("AC_VK_DRIVER_NAME=turnip_custom")
            && log.contains("AC_VK_DRIVER_LIB=turnip_custom.so") && log.contains("drivers/custom\n"));
    }
}
