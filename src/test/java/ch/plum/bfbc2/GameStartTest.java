/*
 * Goes from an empty setup to a running game in one test. A DD-Turnip release served by
 * ReleaseServer is downloaded, resolution and aspect ratio are stepped in the settings, and a game
 * folder is written. A second launch with autostart and an env extra reaches Game ready but writes
 * no log until Start.deliverSurface gives it a surface; the log is then checked for each setting.
 * Last, a recreate stands in for a rotation, and the game view's letterboxed height and the
 * in-game controls must survive it.
 */
package ch.plum.bfbc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import stubs.ReleaseServer;

/** A start: settings, env extra and the downloaded driver reach the guest once a surface exists. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostPowerManager.class, HostKeyguardManager.class})
public class GameStartTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void settingsEnvAndDownloadedDriverReachTheGuestOnceTheSurfaceComes() throws Exception {
        File release = tmp.newFolder();
        Ui.write(new File(release, "libvulkan_freedreno.so"), "driver");
        Ui.write(new File(release, "meta.json"), "{}");
        MainActivity a = Ui.launch(new Intent());
        // The server lives only inside this block, so the feed preference must point at it before
        // Download is clicked and the wait must end before it closes.
        try (ReleaseServer server = new ReleaseServer(release, "v25.1", 200)) {
            Ui.prefs().edit().putString("dd_feed", server.feed()).commit();
            Ui.click(a, "Drivers");
            Ui.click(a, "Download DD-Turnip");
            Ui.waitFor(a, "DD-Turnip v25.1 installed");
        }
        Ui.click(a, "Back");
        Ui.click(a, "Settings");
        for (int i = 0; i < 3; i++) Ui.click(a, "Resolution");   // 720p → 540p → native → 1080p
        for (int i = 0; i < 2; i++) Ui.click(a, "Aspect ratio");  // 16:9 → 16:10 → 4:3
        // The game executable is written before the autostart launch; without it the launcher
        // shows Game data missing instead of Game ready.
        Ui.write(new File(Ui.external("BattlefieldBC2"), "BFBC2Game.exe"), "x");
        MainActivity game = Ui.launch(new Intent().putExtra("autostart", true).putExtra("env", "BFBC2_PRESET=ultra"));
        Ui.waitFor(game, "Game ready");
        assertEquals("", Ui.log());   // the start waits for the surface
        Start.deliverSurface(game);
        Ui.waitFor(Ui::log, "first frame presented");
        String log = Ui.log();
        // 1440x1080 follows from the two settings: at 1080p height with 4:3, the width is 1080 × 4
        // / 3 = 1440. The preset must come from the env extra, and the next line checks that no
        // medium preset appears.
        for (String line : new String[] { "TM_RENDER_SIZE=1440x1080", "BFBC2_PRESET=ultra", "TM_MAX_FPS=60",
                "BFBC2_LANG=english", "AC_VK_DRIVER=system", "AC_VK_DD_NAME=DD-Turnip v25.1",
                "AC_VK_DD_LIB=libvulkan_freedreno.so", "AC_VK_DD_DESC=Turnip build v25.1" })
            assertTrue(line + " in\n" + log, log.contains(line));
        assertFalse(log.contains("BFBC2_PRESET=medium"));
        // Visibility is compared as text because waitFor polls a string; GONE means the overlay is
        // hidden while the game runs.
        Ui.waitFor(() -> String.valueOf(((View) LauncherTest.field(game, "overlay")).getVisibility()), String.valueOf(View.GONE));

        View letterboxed = (View) LauncherTest.field(game, "gameView");
        MainActivity turned = Ui.controller.recreate().get();   // a rotation while the game runs
        View view = (View) LauncherTest.field(turned, "gameView");
        assertEquals(letterboxed.getHeight(), view.getHeight());
        assertTrue(view.getHeight() < ((View) LauncherTest.field(turned, "rootFrame")).getHeight());
        for (String shown : new String[] { "kbdButton", "padToggleButton", "touchPad" })
            assertEquals(shown, View.VISIBLE, ((View) LauncherTest.field(turned, shown)).getVisibility());
    }
}
