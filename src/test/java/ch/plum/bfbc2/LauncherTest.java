/*
 * Each test launches MainActivity through Ui and checks the launcher screens by their texts,
 * clicking controls by label prefix. Files are placed in the app's external folders with Ui.write.
 * Pickers are answered through the intents the shadow activity records as started for result, and
 * downloads use ReleaseServer with a chosen status code. The field helper at the end reads private
 * fields by reflection and is also used by the other test classes.
 */
package ch.plum.bfbc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.externalstorage.ExternalStorageProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.ReleaseServer;

/** The launcher before a start: ready state, language, settings, imports, tools and drivers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostPowerManager.class, HostKeyguardManager.class})
public class LauncherTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    // Without BFBC2Game.exe in BattlefieldBC2 the launcher reports missing data; a one-byte exe
    // makes it ready, with a size that rounds to 0.0 GB.
    @Test public void showsNeedGameThenReadyWithSize() throws Exception {
        assertTrue(Ui.texts(Ui.launch(new Intent())).contains("Game data missing"));
        Ui.write(new File(Ui.external("BattlefieldBC2"), "BFBC2Game.exe"), "x");
        MainActivity a = Ui.launch(new Intent());
        Ui.waitFor(a, "Game ready · 0.0 GB");
        assertTrue(Ui.texts(a).contains("Play"));
    }

    @Test public void germanChangesLauncherAndTouchPadTexts() throws Exception {
        MainActivity a = Ui.launch(new Intent());
        Ui.click(a, "Settings");
        Ui.click(a, "Language: English");
        String t = Ui.texts(a);
        assertTrue(t, t.contains("Sprache: German") && !t.contains("Language"));
        java.lang.reflect.Field f = TouchPad.class.getDeclaredField("btns");
        f.setAccessible(true);
        String labels = "";
        for (Object b : (Object[]) f.get(field(a, "touchPad")))
            labels += ((java.lang.reflect.Field) b.getClass().getDeclaredField("label")).get(b) + " ";
        assertTrue(labels, labels.contains("FEUER") && labels.contains("ZIELEN"));
        Ui.click(a, "Sprache");   // back to English for the other tests
    }

    @Test public void defaultsBackAndQuit() throws Exception {
        // The resolution default is 720p before any launch, and one click steps it to 540p, the
        // same order that GameStartTest relies on.
        assertEquals("720p", Launcher.get(Ui.prefs(), "res"));
        MainActivity a = Ui.launch(new Intent());
        Ui.click(a, "Settings");
        Ui.click(a, "Resolution: 720p");
        assertEquals("540p", Launcher.get(Ui.prefs(), "res"));
        Launcher l = (Launcher) field(a, "launcher");
        // The first back leaves settings and returns true, as the Quit button of the main page
        // shows; a second back on the main page returns false.
        assertTrue(l.back());
        assertTrue(Ui.texts(a).contains("Quit"));
        assertFalse(l.back());
        Ui.click(a, "Quit");
        assertTrue(a.isFinishing());
    }

    @Test public void unlockShowsOverTheLockScreenAndTurnsTheScreenOn() {
        // The unlock extra is a boolean; the shadow activity records the show-when-locked and
        // turn-screen-on flags that the launch sets.
        MainActivity a = Ui.launch(new Intent().putExtra("unlock", true));
        assertTrue(shadowOf(a).getShowWhenLocked() && shadowOf(a).getTurnScreenOn());
    }

    @Test public void folderImportThroughThePickerMakesTheGameReady() throws Exception {
        File src = tmp.newFolder("card");
        Ui.write(new File(src, "BFBC2/BFBC2Game.exe"), "exe");
        Ui.write(new File(src, "BFBC2/data/level.fbrb"), "level");
        // ExternalStorageProvider is installed over the card folder, so the tree URI for BFBC2
        // resolves to the two files written above; both are copied, which gives the count of 2.
        ExternalStorageProvider.install(src);
        MainActivity a = Ui.launch(new Intent());
        Ui.click(a, "Import game");
        Ui.click(a, "Import from folder");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ExternalStorageProvider.treeUri("BFBC2")));
        Ui.waitFor(a, "Play");
        assertTrue(Ui.texts(a).contains("Imported 2 files"));
        assertEquals("level", new String(Files.readAllBytes(new File(Ui.external("BattlefieldBC2"), "data/level.fbrb").toPath())));
    }

    // A ZIP holding only readme.txt is refused and leaves nothing installed; one holding
    // BFBC2Game.exe at its root is enough to reach Play.
    @Test public void zipImportFromTheExtraAndZipWithoutExe() throws Exception {
        MainActivity bad = Ui.launch(new Intent().putExtra("import_zip", zip("readme.txt").getPath()));
        Ui.waitFor(bad, "BFBC2Game.exe not found in the source");
        assertFalse(GameImporter.installed(Ui.external("BattlefieldBC2")));
        MainActivity a = Ui.launch(new Intent().putExtra("import_zip", zip("BFBC2Game.exe").getPath()));
        Ui.waitFor(a, "Play");
    }

    @Test public void cancelStopsTheImport() throws Exception {
        File fifo = new File(tmp.getRoot(), "slow.zip");
        // mkfifo makes a named pipe whose reader blocks until bytes are written, so Cancel is
        // clicked while the import is still waiting on its source; this needs a host with mkfifo.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        MainActivity a = Ui.launch(new Intent().putExtra("import_zip", fifo.getPath()));
        Ui.click(a, "Cancel");
        // Opening the pipe for writing blocks until the importer has it open; writing a valid ZIP
        // then lets the blocked read return, so the import can act on the cancel.
        try (FileOutputStream out = new FileOutputStream(fifo)) { out.write(Files.readAllBytes(zip("BFBC2Game.exe").toPath())); }
        Ui.waitFor(a, "Import cancelled");
        assertFalse(GameImporter.installed(Ui.external("BattlefieldBC2")));
    }

    @Test public void copyLogWithAndWithoutALog() throws Exception {
        // The user extra p2 points the log at the p2 folder. With no file there, the clip ends
        // with a placeholder; once a log exists, "one, empty, two, two, three" is copied as one,
        // two, three.
        MainActivity a = Ui.launch(new Intent().putExtra("user", "p2"));
        Ui.click(a, "Tools");
        Ui.click(a, "Copy log");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().endsWith("(no log file yet)"));
        Ui.write(new File(Ui.external("p2"), "bfbc2recomp.log"), "one\n\ntwo\ntwo\nthree\n");
        Ui.click(a, "Copy log");
        String clip = cm.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(clip, clip.startsWith("=== BFBC2Recomp Diagnostics ===") && clip.endsWith("=\none\ntwo\nthree\n"));
        assertTrue(Ui.texts(a).contains("Log copied to the clipboard"));
    }

    // The export title must start with battlefield-bc2. The picked document is a plain file URI,
    // and the 11-byte log plus the header is reported as 1 KB.
    @Test public void exportLogWritesHeaderAndLogToThePickedDocument() throws Exception {
        Ui.write(new File(Ui.external("user"), "bfbc2recomp.log"), "guest line\n");
        MainActivity a = Ui.launch(new Intent());
        Ui.click(a, "Tools");
        Ui.click(a, "Export log");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertTrue(pick.getStringExtra(Intent.EXTRA_TITLE).startsWith("battlefield-bc2"));
        File doc = tmp.newFile("export.txt");
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        Ui.waitFor(a, "Log exported (1 KB)");
        String text = new String(Files.readAllBytes(doc.toPath()));
        assertTrue(text, text.startsWith("=== BFBC2Recomp Diagnostics ===") && text.endsWith("=\nguest line\n"));
    }

    // Both files count as cache, one in jit-cache and one in dxvk_cache, six bytes in all, which
    // shows as 0.0 MB in the button label; after the click the count is 2 and the size text is
    // gone.
    @Test public void clearJitCacheDeletesTheFilesAndShowsTheCount() throws Exception {
        Ui.write(new File(Ui.external("user"), "jit-cache/a.bin"), "1234");
        Ui.write(new File(Ui.external("user"), "dxvk_cache/b.dxvk-cache"), "56");
        MainActivity a = Ui.launch(new Intent());
        Ui.click(a, "Tools");
        Ui.click(a, "Clear JIT cache 0.0 MB");
        String t = Ui.texts(a);
        assertTrue(t, t.contains("JIT cache cleared: 2 files") && !t.contains("0.0 MB"));
        assertFalse(new File(Ui.external("user"), "jit-cache/a.bin").exists());
    }

    @Test public void driverDownloadErrorShowsItsMessage() throws Exception {
        // The server answers every request with 503, and that status code must appear in the
        // install failure message.
        try (ReleaseServer server = new ReleaseServer(tmp.newFolder(), "v1", 503)) {
            Ui.prefs().edit().putString("dd_feed", server.feed()).commit();
            MainActivity a = Ui.launch(new Intent());
            Ui.click(a, "Drivers");
            Ui.click(a, "Download DD-Turnip");
            Ui.waitFor(a, "Driver install failed: HTTP 503");
        }
    }

    @Test public void gameDirExtraChoosesTheFolderAndRefusesDotDot() throws Exception {
        Ui.write(new File(Ui.external("Mod1"), "BFBC2Game.exe"), "x");
        Ui.waitFor(Ui.launch(new Intent().putExtra("game_dir", "Mod1")), "Game ready");
        // The game_dir value .. would lead out of the external files folder and is refused, so the
        // launcher reports missing data.
        assertTrue(Ui.texts(Ui.launch(new Intent().putExtra("game_dir", ".."))).contains("Game data missing"));
    }

    // Writes a ZIP with one entry of the given name holding the four bytes of "data"; each call
    // gets a new temp file, so several ZIPs can exist in one test.
    private File zip(String name) throws Exception {
        File z = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(z))) {
            out.putNextEntry(new ZipEntry(name));
            out.write("data".getBytes());
        }
        return z;
    }

    // getDeclaredField searches only the object's own class, so inherited fields are not found;
    // callers cast the result.
    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
