/* Test helpers: launch MainActivity as a device would, read and click what the screen shows. */
package ch.plum.bfbc2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Static helpers for the tests; controller keeps the ActivityController of the latest launch,
 * which GameInputTest uses for pause and resume and GameStartTest uses for recreate.
 */
final class Ui {
    static org.robolectric.android.controller.ActivityController<MainActivity> controller;

    static MainActivity launch(Intent extras) {
        // setup runs create, start, resume and visible, so the returned activity is on screen and
        // its texts can be read at once.
        controller = Robolectric.buildActivity(MainActivity.class, extras).setup();
        return controller.get();
    }

    static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the tests put launcher settings here before a launch.
        return RuntimeEnvironment.getApplication().getSharedPreferences("launcher", 0);
    }

    static File external(String name) { return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name); }

    static File write(File f, String text) throws IOException {
        // Parent folders are made first, so a file can be written deep inside folders that do not
        // exist yet.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(text.getBytes(StandardCharsets.UTF_8)); }
        return f;
    }

    /** The texts on screen, one a line. */
    static String texts(Activity a) {
        StringBuilder sb = new StringBuilder();
        collect(a.getWindow().getDecorView(), sb, null);
        return sb.toString();
    }

    /** Clicks the shown control whose text starts with label. */
    static void click(Activity a, String label) {
        // A one-element array lets the lambda store the match. Only the first shown text in tree
        // order is taken, so a short prefix can pick an earlier control.
        View[] found = new View[1];
        collect(a.getWindow().getDecorView(), new StringBuilder(), v -> {
            if (found[0] == null && ((TextView) v).getText().toString().startsWith(label)) found[0] = v;
        });
        // The failure lists the screen texts to show what was there instead.
        if (found[0] == null) fail("no \"" + label + "\" in\n" + texts(a));
        found[0].performClick();
        // Idling the main looper runs what the click posted before the caller reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private interface Visit { void visit(View v); }

    /**
     * Depth-first walk: a view that is not shown is skipped with all its children, and only
     * non-empty TextViews, buttons included, are added and visited.
     */
    private static void collect(View v, StringBuilder sb, Visit visit) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
            if (visit != null) visit.visit(v);
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            collect(((ViewGroup) v).getChildAt(i), sb, visit);
    }

    /** Runs the main looper until the screen shows text (worker threads post their results there). */
    static void waitFor(Activity a, String text) throws Exception {
        waitFor(() -> texts(a), text);
    }

    /** The guest's log in the default user folder. */
    static String log() throws IOException {
        File f = new File(external("user"), "bfbc2recomp.log");
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    static void waitFor(Callable<String> shown, String text) throws Exception {
        // 500 rounds of 20 ms give the 10 s named in the failure message; the real sleep gives
        // other threads time to write.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (shown.call().contains(text)) return;
            Thread.sleep(20);
        }
        fail("no \"" + text + "\" in 10 s:\n" + shown.call());
    }

    /** Installs a game, launches with autostart and gives the surface, as the platform would. */
    static MainActivity startGame(Intent extras) throws Exception {
        // A one-byte exe is enough for the launcher to report the game as ready, which autostart
        // needs.
        write(new File(external("BattlefieldBC2"), "BFBC2Game.exe"), "x");
        // putExtra changes the passed intent itself, so the caller's intent gains autostart too.
        MainActivity a = launch(extras.putExtra("autostart", true));
        // The surface is given by hand because the host lays out no real window; the guest's first
        // presented frame ends the wait.
        Start.deliverSurface(a);
        waitFor(Ui::log, "first frame presented");
        return a;
    }

    /** On the drivers page: Import custom driver, the picker answered with file. */
    static void pickDriver(MainActivity a, File file, String shows) throws Exception {
        click(a, "Import custom driver");
        // The picker intent is taken from the shadow's record of activities started for result and
        // answered with a file URI.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        waitFor(a, shows);
    }
}
