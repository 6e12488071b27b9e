/*
 * The start: runs MainActivity in its host, Robolectric, as a device would launch it. Arguments
 * are one string of name=value pairs: the launch intent's extras (unlock, env, dxvk_conf,
 * autostart, import_zip, show_log, game_dir, exit_on_background, user), and for the host
 * seconds=N (how long the main looper runs, default 4) and game=<folder> (a game already on the
 * device: copied into the game folder before the launch). The host gives the game view a surface,
 * prints the texts on screen with the guest's status and log, and saves target/start.png.
 * It is no test: JUnit only hosts the Robolectric sandbox.
 */
package ch.plum.bfbc2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = {HostPowerManager.class, HostKeyguardManager.class})
public class Start {
    static final Set<String> FLAGS = Set.of("unlock", "autostart", "show_log", "exit_on_background");

    public static void main(String[] args) {
        System.setProperty("start.extras", String.join(" ", args));
        org.junit.runner.Result r = JUnitCore.runClasses(Start.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test public void host() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        int seconds = 4;
        String game = null;
        for (String kv : System.getProperty("start.extras", "").trim().split("\\s+")) {
            int eq = kv.indexOf('=');
            if (eq <= 0) continue;
            String k = kv.substring(0, eq), v = kv.substring(eq + 1);
            if (k.equals("seconds")) seconds = Integer.parseInt(v);
            else if (k.equals("game")) game = v;
            else if (FLAGS.contains(k)) intent.putExtra(k, v.equals("1") || Boolean.parseBoolean(v));
            else intent.putExtra(k, v);
        }
        if (game != null) copyGame(Path.of(game), intent.getStringExtra("game_dir"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        deliverSurface(a);
        for (int i = 0; i < seconds * 10; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        View root = a.getWindow().getDecorView();
        System.out.println("--- screen ---");
        printTexts(root);
        System.out.println("--- guest status ---\n" + MainActivity.nativeStatus());
        System.out.println("--- guest log ---\n" + MainActivity.nativeLogTail());
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("--- window saved to " + png.getAbsolutePath() + " ---");
    }

    // What the platform does once the game view's window is laid out: surfaceCreated and
    // surfaceChanged with a holder whose Surface is real.
    static void deliverSurface(MainActivity a) {
        Surface s = new Surface(new SurfaceTexture(false));
        SurfaceHolder h = new SurfaceHolder() {
            public void addCallback(Callback c) {}
            public void removeCallback(Callback c) {}
            public boolean isCreating() { return false; }
            public void setType(int t) {}
            public void setFixedSize(int w, int hh) {}
            public void setSizeFromLayout() {}
            public void setFormat(int f) {}
            public void setKeepScreenOn(boolean k) {}
            public Canvas lockCanvas() { return null; }
            public Canvas lockCanvas(Rect r) { return null; }
            public void unlockCanvasAndPost(Canvas c) {}
            public Rect getSurfaceFrame() { return new Rect(0, 0, 1280, 720); }
            public Surface getSurface() { return s; }
        };
        a.surfaceCreated(h);
        a.surfaceChanged(h, PixelFormat.RGBA_8888, 1280, 720);
    }

    static void printTexts(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
    }

    static void copyGame(Path from, String name) throws Exception {
        Path to = RuntimeEnvironment.getApplication().getExternalFilesDir(null).toPath()
            .resolve(name != null ? name : "BattlefieldBC2");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
