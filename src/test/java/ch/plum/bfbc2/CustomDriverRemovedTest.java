/*
 * Drives the drivers page through the Ui helpers with the custom driver preference already set. A
 * ZIP holding only a text file is refused with a message, a ZIP holding a library under lib/ is
 * installed, and the remove button is then clicked. The test checks the page texts and starts the
 * game, then reads the guest log: the custom choice stays, but neither the driver folder nor the
 * driver name is passed on.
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
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A ZIP without a library is refused; a removed custom driver no longer reaches the guest. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostPowerManager.class, HostKeyguardManager.class})
public class CustomDriverRemovedTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void zipImportAndRemove() throws Exception {
        Ui.prefs().edit().putString("driver", "custom").commit();
        MainActivity a = Ui.launch(new Intent());
        Ui.click(a, "Drivers");
        // The refusal is read from the screen texts, so this message must match what the drivers
        // page shows word for word.
        Ui.pickDriver(a, zip("empty.zip", "readme.txt"), "Driver install failed: no driver library (.so) inside");
        Ui.pickDriver(a, zip("adreno.zip", "lib/vulkan.adreno.so"), "Custom driver adreno installed");
        Ui.click(a, "Remove custom driver");
        String t = Ui.texts(a);
        assertTrue(t, t.contains("Custom driver removed") && t.contains("No custom driver") && !t.contains("Remove custom"));
        Ui.startGame(new Intent());
        String log = Ui.log();
        assertTrue(log, log.contains("AC_VK_DRIVER=custom") && !log.contains("AC_VK_DRIVER_DIR")
            && !log.contains("AC_VK_DRIVER_NAME"));
    }

    // Writes a one-entry ZIP into the temporary folder; the single byte only gives the entry some
    // content, since the tests here vary only the entry name.
    private File zip(String name, String entry) throws Exception {
        File f = new File(tmp.getRoot(), name);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry(entry));
            z.write(1);
        }
        return f;
    }
}
