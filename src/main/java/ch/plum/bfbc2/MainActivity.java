/*
 * Runs a natively hosted game inside one Android activity, which builds in code a launcher page, a
 * full-screen SurfaceView, input overlays and a log overlay. Before the game starts, the launcher
 * drives imports, driver downloads and log export on worker threads that report back through the
 * main handler. startGame then turns settings into environment variables and passes the surface
 * and paths to the native side before nativeStart. A start needs a surface, so a request made too
 * early waits in startPending until surfaceChanged, and guest pause follows both the lifecycle and
 * the surface. After the static started flag is set, touch, mouse, keyboard, gamepad and gyroscope
 * events become guest mouse, key and pad calls, and a 300 ms poll loop shows native status and the
 * log until frames are presented.
 */
package ch.plum.bfbc2;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Single activity for both launcher and game; it is itself the SurfaceHolder callback that hands
 * the surface to native and the sensor listener for the gyroscope.
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback, SensorEventListener {
    static { System.loadLibrary("bfbc2recomp"); }
    static final String TAG = "BFBC2Recomp";
    /**
     * Request codes tell picker results apart in onActivityResult: driver and log export return
     * early there, and REQ_TREE and REQ_ZIP fall through to the game import branch.
     */
    static final int REQ_TREE = 11, REQ_ZIP = 12, REQ_DRIVER = 15, REQ_EXPORT_LOG = 16;
    private SharedPreferences prefs;
    private CustomDriverManager customDrivers;
    /**
     * Non-null only while an import thread runs: startGame refuses to start while it is set, and
     * the import thread clears it before posting its result.
     */
    private volatile GameImporter importer;

    /**
     * Written by sendMergedPad as the largest left trigger across touch and physical pads, and
     * read by onSensorChanged.
     */
    private volatile int lastMergedLt = 0;        // merged LT (0..255) — "aim" gyro mode needs ≥64
    private Sensor gyroSensor;
    private SensorManager sensorMgr;
    private boolean gyroRegistered;
    /**
     * Timestamp of the previous gyroscope event in nanoseconds; 0 means no reference yet, so the
     * next event only records its time and moves nothing.
     */
    private long lastGyroNs;
    private float gyroAccumX, gyroAccumY; // sub-pixel carry

    private View overlay;
    private TextView status, log;
    private TextView kbdButton, padToggleButton;
    private FrameLayout rootFrame;
    private TextSink textSink;
    private TouchPad touchPad;
    private boolean touchOverlayOverride;    // user manually toggled via the 🎮 button
    private boolean touchOverlayUserState;   // true=show, false=hide when override active
    private Launcher launcher;
    private SurfaceView gameView;

    /**
     * surfaceReady holds between surfaceChanged and surfaceDestroyed; startPending records a start
     * asked for before that; overlayPinned keeps the log overlay up even after frames are
     * presented.
     */
    private boolean surfaceReady, startPending, overlayPinned;
    /**
     * Static, so it outlives a recreated activity in the same process: onCreate reads it to pick
     * launcher or overlay visibility, and onDestroy kills the process once it is set unless a
     * configuration change is under way.
     */
    private static boolean started;
    /**
     * Set in onCreate so that onRumble, which is static and receives no activity, can reach system
     * services.
     */
    private static MainActivity current;     // for the static rumble callback
    private boolean resumed;
    // Registered in onCreate and removed in onDestroy.
    private android.hardware.input.InputManager.InputDeviceListener inputListener;
    private android.os.PowerManager.OnThermalStatusChangedListener thermalListener;
    private int thermalCapFps;               // 60 under thermal throttling, else 0

    // surfaceW/H: current surface size (for resolution mode native/720p/etc.)
    // containerW/H: current frame layout size; 0 before first layout pass.
    // activeRenderW/H: render resolution that applySurfaceLayout() last applied; static like
    // started, so a recreated activity lays out its new view at the first layout pass.
    private int surfaceW = 1280, surfaceH = 720;
    private int containerW = 0, containerH = 0;
    private static int activeRenderW = 0, activeRenderH = 0;
    /**
     * Main-thread handler: worker threads post launcher updates through it, and the touch timers,
     * input device listener and poll loop all run on it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    // Touch taps: the press is sent 90 ms after finger-down and the release is held back
    // so that the guest always sees a separate press and release.
    private float touchX, touchY;
    private boolean touchDown, touchUpPending;
    private long touchDownAt;
    /**
     * Release half of a tap: clears both flags and sends a button-up at the last stored
     * coordinates.
     */
    private final Runnable touchRelease = () -> {
        touchDown = false; touchUpPending = false; nativeMouse(touchX, touchY, 0, 0); };
    /**
     * Press half of a tap, run 90 ms after finger-down; it stores the press time that the
     * finger-up handler compares against 100 ms.
     */
    private final Runnable touchPress = () -> {
        touchDown = true; touchDownAt = android.os.SystemClock.uptimeMillis();
        nativeMouse(touchX, touchY, 1, 0);
        // finger already lifted before the press went out → schedule the release now
        if (touchUpPending) ui.postDelayed(touchRelease, 110); };

    /**
     * Surface of the game view's holder, or null before gameView exists; used where no
     * SurfaceHolder argument is at hand.
     */
    Surface surfaceHolderSurface() {
        return gameView != null ? gameView.getHolder().getSurface() : null;
    }

    /**
     * Builds the view tree in drawing order, registers input, thermal and launcher callbacks, then
     * applies intent extras and may start an import or the game. The layout listener, surface
     * callbacks and poll loop set up here drive the later steps once this method returns.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Launcher settings are read from this preference file through Launcher.get in the rest of
        // the class.
        prefs = getSharedPreferences("launcher", MODE_PRIVATE);
        S.apply(this, Launcher.get(prefs, "lang"));  // early — text created in this method below
        // Keep the screen on while the activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Gyroscope; registered/unregistered via syncGyroListener() in onResume/onPause.
        sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
        // gyroSensor stays null without a sensor manager or gyroscope; syncGyroListener then does
        // nothing and hasGyroscope reports false.
        if (sensorMgr != null) gyroSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        FrameLayout root = new FrameLayout(this);
        rootFrame = root;
        root.setBackgroundColor(Color.BLACK);
        // Listen for layout changes — e.g. an orientation flip re-applies the SurfaceView layout
        // with the new containerW/H.
        root.addOnLayoutChangeListener((v, l, t, ri, bo, ol, ot, oright, obottom) -> {
            // Size of the root frame from the new bounds; zero sizes, seen before the first
            // layout, are ignored.
            int ww = ri - l, hh = bo - t;
            // Only a real size change is stored, so repeated layouts at the same size do not
            // resize the surface again.
            if (ww > 0 && hh > 0 && (ww != containerW || hh != containerH)) {
                containerW = ww; containerH = hh;
                // only once a render size is active (= in-game)
                if (activeRenderW > 0 && activeRenderH > 0) applySurfaceLayout(activeRenderW, activeRenderH);
            }
        });

        // Shows the guest output; this activity is the holder callback, so surfaceChanged and
        // surfaceDestroyed pass the surface to native.
        gameView = new SurfaceView(this);
        gameView.getHolder().addCallback(this);
        // Touch / mouse on the game view → guest mouse (position normalised to the view).
        gameView.setOnTouchListener((v, ev) -> {
            // Touches before the game starts, or on a view with no size, go to default handling;
            // the size check also keeps the divisions below away from zero.
            if (!started || v.getWidth() <= 0 || v.getHeight() <= 0) return false;
            // Coordinates go out as fractions of the view: a touch at x=960 on a 1920-wide view
            // gives 0.5, whatever the render resolution.
            float nx = ev.getX() / v.getWidth(), ny = ev.getY() / v.getHeight();
            boolean mouse = (ev.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE;
            int act = ev.getActionMasked();
            if (mouse) {
                // mouse buttons directly → nativeMouse buttonMask (bit0=left,1=right,2=middle).
                int bs = ev.getButtonState();
                // Example: primary and secondary held give 1|2 = 3. Each mouse event, releases
                // included, goes straight to the guest with the current mask.
                int m = ((bs & MotionEvent.BUTTON_PRIMARY)   != 0 ? 1 : 0)
                      | ((bs & MotionEvent.BUTTON_SECONDARY) != 0 ? 2 : 0)
                      | ((bs & MotionEvent.BUTTON_TERTIARY)  != 0 ? 4 : 0);
                nativeMouse(nx, ny, m, 0);
                return true;
            }
            // ==== touchscreen path — delayed press, deferred release ====
            touchX = nx; touchY = ny;   // delayed press/release use the current coords
            // Example: finger down at 0 ms and up at 40 ms; the up only sets touchUpPending,
            // touchPress fires at 90 ms, sends the press and schedules the release for 200 ms.
            if (act == MotionEvent.ACTION_DOWN) {
                // new tap: cancel outstanding timers and start over
                ui.removeCallbacks(touchPress);
                ui.removeCallbacks(touchRelease);
                touchDown = false; touchUpPending = false;
                nativeMouse(nx, ny, 0, 0);   // move only, no press
                ui.postDelayed(touchPress, 90);
            } else if (act == MotionEvent.ACTION_MOVE) {
                nativeMouse(nx, ny, touchDown ? 1 : 0, 0);   // drag while held; hover otherwise
            } else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
                // Example: press sent at 90 ms and finger lifted at 250 ms is 160 ms held, so the
                // release goes at once; lifted at 150 ms is only 60 ms held, so the release waits
                // 110 ms more.
                if (touchDown && android.os.SystemClock.uptimeMillis() - touchDownAt >= 100) {
                    // press has been held long enough — release right away
                    nativeMouse(nx, ny, 0, 0);
                } else {
                    // press still pending or too recent — defer the release
                    touchUpPending = true;
                    if (touchDown) ui.postDelayed(touchRelease, 110);
                    // press not yet sent: touchPress schedules the release when it fires
                }
            }
            return true;
        });
        // Only mouse-sourced generic events are handled here; anything else returns false and
        // takes default handling.
        gameView.setOnGenericMotionListener((v, ev) -> {
            // mouse hover (move without button) + scroll wheel
            if (!started || (ev.getSource() & InputDevice.SOURCE_MOUSE) != InputDevice.SOURCE_MOUSE || v.getWidth() <= 0) return false;
            float nx = ev.getX() / v.getWidth(), ny = ev.getY() / v.getHeight();
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_HOVER_MOVE, MotionEvent.ACTION_HOVER_ENTER ->
                    { nativeMouse(nx, ny, 0, 0); return true; }
                case MotionEvent.ACTION_SCROLL -> {
                    // Vertical scroll is rounded to whole notches, and a value that rounds to 0
                    // sends nothing, so no zero-wheel event reaches the guest.
                    int dy = Math.round(ev.getAxisValue(MotionEvent.AXIS_VSCROLL));
                    if (dy != 0) nativeMouse(nx, ny, 0, dy);
                    return true;
                }
                default -> { return false; }
            }
        });
        // First child, so the touch pad, text sink, toolbar, log overlay and launcher added later
        // are all drawn above it.
        root.addView(gameView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));

        // Touch overlay — forwards the on-screen pad into the guest's pad (nativePad slot 0).
        // Only in-game.
        touchPad = new TouchPad(this, new TouchPad.Listener() {
            // The on-screen pad has no hat value, so slot 1 stays 0; each call rebuilds and sends
            // the merged packet.
            public void onPad(int buttons, int lt, int rt, int lx, int ly, int rx, int ry) {
                touchState[0]=buttons; touchState[1]=0; touchState[2]=lt; touchState[3]=rt;
                touchState[4]=lx; touchState[5]=ly; touchState[6]=rx; touchState[7]=ry;
                sendMergedPad();
            }
            // An overlay tap is mapped from overlay fractions into game-view fractions, because
            // the game view may be letterboxed inside the full-size overlay. Example: overlay
            // width 2400, view left 240, width 1920; nx 0.5 gives px 1200 and (1200-240)/1920 =
            // 0.5, while nx 0.05 gives a negative value clamped to 0.
            public void onTap(float nx, float ny) {
                if (!started) return;
                float mx = nx, my = ny;
                if (gameView != null && touchPad.getWidth() > 0 && touchPad.getHeight() > 0
                        && gameView.getWidth() > 0 && gameView.getHeight() > 0) {
                    float px = touchPad.getWidth() * nx;
                    float py = touchPad.getHeight() * ny;
                    mx = Math.max(0f, Math.min(1f, (px - gameView.getLeft()) / gameView.getWidth()));
                    my = Math.max(0f, Math.min(1f, (py - gameView.getTop()) / gameView.getHeight()));
                }
                ui.removeCallbacks(touchPress);
                ui.removeCallbacks(touchRelease);
                // touchUpPending is set up front, so touchPress sends the press at 90 ms and then
                // schedules its own release, turning the tap into a full click.
                touchX = mx; touchY = my; touchDown = false; touchUpPending = true;
                nativeMouse(mx, my, 0, 0);
                ui.postDelayed(touchPress, 90);
            }
        });
        // hidden until updateTouchPad() decides to show it
        touchPad.setVisibility(View.GONE);
        root.addView(touchPad, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Unicode text forwarding.
        // kbdButton (⌨) = toggle Android keyboard on/off.
        // padToggleButton (🎮) = manual TouchPad toggle.
        textSink = new TextSink(this, MainActivity::nativeKey);
        // Kept at 1x1 pixel so it takes almost no screen space; it is built with nativeKey as its
        // output.
        root.addView(textSink, new FrameLayout.LayoutParams(1, 1));

        // In-game toolbar: horizontal button row at the top right.
        LinearLayout toolbar = new LinearLayout(this);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        padToggleButton = new TextView(this);
        padToggleButton.setText("🎮");
        padToggleButton.setTextSize(20f);
        padToggleButton.setTextColor(Color.argb(175, 255, 255, 255));
        padToggleButton.setPadding(22, 12, 16, 12);
        // A manual toggle overrides the touch setting until assignPads clears it at the next
        // start; the new state is the opposite of the current visibility.
        padToggleButton.setOnClickListener(v -> {
            touchOverlayOverride = true;
            touchOverlayUserState = (touchPad.getVisibility() != View.VISIBLE);
            updateTouchPad();
        });
        padToggleButton.setVisibility(View.GONE);  // shown while in-game in startGame()
        toolbar.addView(padToggleButton);
        kbdButton = new TextView(this);
        kbdButton.setText("⌨");
        kbdButton.setTextSize(22f);
        kbdButton.setTextColor(Color.argb(170, 255, 255, 255));
        kbdButton.setPadding(16, 12, 26, 12);
        kbdButton.setOnClickListener(v -> textSink.toggle());
        kbdButton.setVisibility(View.GONE);  // shown while in-game in startGame()
        toolbar.addView(kbdButton);

        root.addView(toolbar, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END | Gravity.TOP));
        // startGame returns at once in an activity recreated while the game runs, so the in-game
        // buttons and the touch overlay come back here.
        if (started) { padToggleButton.setVisibility(View.VISIBLE); kbdButton.setVisibility(View.VISIBLE); updateTouchPad(); }

        current = this;
        android.hardware.input.InputManager inputMgr = (android.hardware.input.InputManager) getSystemService(INPUT_SERVICE);
        // Device callbacks run on ui (the handler argument), so pad state and views are touched on
        // the main thread like the key and motion dispatchers.
        inputMgr.registerInputDeviceListener(inputListener = new android.hardware.input.InputManager.InputDeviceListener() {
            public void onInputDeviceAdded(int id) {
                if (isGamepad(InputDevice.getDevice(id))) {
                    updateTouchPad();
                    if (started) sendMergedPad();
                }
            }
            public void onInputDeviceRemoved(int id) {
                // drop the state of the pad that's gone
                physPads.remove(id); physDigTrig.remove(id);
                updateTouchPad();
                if (started) sendMergedPad();
            }
            public void onInputDeviceChanged(int id) {}
        }, ui);

        // ===== status / log overlay =====
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(Color.rgb(8, 8, 12));
        col.setPadding(48, 36, 48, 24);
        TextView title = new TextView(this);
        title.setText("BATTLEFIELD: BAD COMPANY 2 · RECOMP");
        title.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
        title.setTextColor(Launcher.ACCENT);
        title.setTextSize(22);
        col.addView(title);
        status = new TextView(this);
        status.setTextColor(Color.rgb(212, 216, 224));
        status.setTextSize(15);
        status.setPadding(0, 12, 0, 12);
        col.addView(status);
        ScrollView sv = new ScrollView(this);
        log = new TextView(this);
        log.setTextColor(Color.rgb(175, 224, 175));
        log.setTypeface(Typeface.MONOSPACE);
        log.setTextSize(11);
        sv.addView(log);
        col.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // Visible only when a game already runs in this process, for example after the activity
        // was recreated; otherwise the launcher covers the screen.
        overlay = col; overlay.setVisibility(started ? View.VISIBLE : View.GONE);
        root.addView(col, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Thermal listener: from MODERATE (status≥2) cap a >60 fps target to 60; release when
        // the status drops again.
        android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            // The current status is applied here as well as on later changes, so a device already
            // hot at launch starts capped.
            pm.addThermalStatusListener(getMainExecutor(), thermalListener = this::onThermal);
            onThermal(pm.getCurrentThermalStatus());
        }

        customDrivers = new CustomDriverManager(this, prefs);
        // Callbacks the launcher page uses for its buttons; slow work runs on its own thread and
        // reports back through ui.post.
        launcher = new Launcher(this, prefs, new Launcher.Actions() {
            public void play() { startGame(); }
            public void importFolder() { pickFolder(); }
            public void importZip() { pickZip(); }
            // Reads the volatile field once into a local, so the null check and the cancel call
            // see the same object.
            public void cancelImport() { GameImporter im = importer; if (im != null) im.cancel(); }
            public void onLanguageChanged(String l) {
                // re-apply locale + refresh dynamic texts w/o activity-recreate
                S.apply(MainActivity.this, l);
                touchPad.refreshLabels();
                launcher.refreshTexts();
                refreshLauncher();
            }
            public void clearJitCache() {
                // JIT cache in <user>/jit-cache (cleared natively) plus the DXVK cache files.
                int n = nativeClearJitCache(new File(userDir(), "jit-cache").getAbsolutePath());
                // The notice shows the sum of both counts; deleteFilesInDir removes only top-level
                // files in that folder.
                n += deleteFilesInDir(new File(userDir(), "dxvk_cache"));
                launcher.setStatusNotice(S.f(R.string.jit_cleared, n));
            }
            public String jitCacheInfo() {
                long total = 0;
                File jc = new File(userDir(), "jit-cache");
                if (jc.isDirectory()) total += dirSize(jc);
                File dx = new File(userDir(), "dxvk_cache");
                if (dx.isDirectory()) total += dirSize(dx);
                // Example: 12,345,678 bytes give "12.3 MB"; with no cache files an empty string is
                // returned.
                return total > 0 ? String.format(Locale.US, "%.1f MB", total / 1e6) : "";
            }
            public void downloadDdTurnip() {
                File ud = userDir();
                // userDir is resolved on the main thread before the download thread starts;
                // progress callbacks are posted back to update the launcher.
                new Thread(() -> {
                    CustomDriverManager.Result r = customDrivers.downloadLatestDroidDeckTurnip(ud,
                        (msg, pct) -> ui.post(() -> launcher.setDriverProgress(msg, pct)));
                    // The final message is shown at 100 percent, then the page is rebuilt to
                    // reflect the new driver state.
                    ui.post(() -> { launcher.setDriverProgress(r.message, 100); launcher.refreshPage(); });
                }, "dd-turnip-dl").start();
            }
            public String ddTurnipVersion() { return customDrivers.getDdVersion(); }
            public void importCustomDriver() { pickCustomDriver(); }
            public void removeCustomDriver() { customDrivers.removeCustom(userDir()); launcher.setStatusNotice(S.t(R.string.drv_removed)); }
            public String customDriverName() { return customDrivers.getName(); }
            public boolean hasGyroscope() { return gyroSensor != null; }
            public void copyLog() {
                // diagnostics header + filtered log tail to the clipboard
                String full = buildDiagnosticHeader()
                    + LogExporter.readFilteredTail(new File(userDir(), "bfbc2recomp.log"), 100);
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("BFBC2Recomp log", full));
                launcher.setStatusNotice(S.t(R.string.log_copied));
            }
            public void exportLog() { pickExportLog(); }
            // finishAndRemoveTask only closes the task, so the process is killed as well to stop
            // the native runtime.
            public void quit() { finishAndRemoveTask(); android.os.Process.killProcess(android.os.Process.myPid()); }
        });
        root.addView(launcher.root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Launcher is hidden when a game already runs in this process, matching the overlay choice
        // above.
        launcher.root.setVisibility(started ? View.GONE : View.VISIBLE);
        setContentView(root);
        immersive();
        // Fills in the ready state before any extra can start an import or the game.
        refreshLauncher();
        // Shows a pending driver fallback notice once and removes its marker.
        checkCrashGuardNotice();

        // Intent extras:
        // --ez unlock 1            → show over keyguard + turn screen on.
        // --es env K1=V1;K2=V2     → setenv() before startGame.
        // --es dxvk_conf k=v;k=v   → written to <user>/dxvk.conf, passed as DXVK_CONFIG_FILE.
        // --ez autostart 1         → startGame immediately when the game is present.
        // --es import_zip <path>   → start import of a ZIP without the picker.
        // --ez show_log 1          → show log overlay from start.
        // --es game_dir <name>     → override default "BattlefieldBC2" game folder.
        // --ez exit_on_background 1→ kill the process on surfaceDestroyed.
        // --es user <name>         → override "user" in userDir.
        if (getIntent().getBooleanExtra("unlock", false)) {
            // Shows over the lock screen and wakes the display, then asks the keyguard to dismiss.
            setShowWhenLocked(true); setTurnScreenOn(true);
            android.app.KeyguardManager km = (android.app.KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (km != null) km.requestDismissKeyguard(this, null);
        }
        String extra = getIntent().getStringExtra("env");   // "K=V;K2=V2"
        // Example: "A=1;=x;B" sets only A; entries without '=' or with an empty key are skipped,
        // and keys and values are trimmed. The same string is parsed again in targetFps and
        // startGame.
        if (extra != null) for (String kv : extra.split(";")) {
            int eq = kv.indexOf('=');
            if (eq > 0) nativeSetEnv(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
        }
        String xconf = getIntent().getStringExtra("dxvk_conf");   // "key=value;key=value"
        // Each ';' becomes a newline, so "a=1;b=2" is written as two lines, and the file path is
        // then exported for native. Errors are logged and the launch goes on.
        if (xconf != null) try {
            File cf = new File(userDir(), "dxvk.conf"); userDir().mkdirs();
            try (FileOutputStream fo = new FileOutputStream(cf)) {
                fo.write(xconf.replace(';', '\n').getBytes(StandardCharsets.UTF_8));
            }
            nativeSetEnv("DXVK_CONFIG_FILE", cf.getAbsolutePath());
        } catch (Exception e) { Log.e(TAG, "dxvk_conf", e); }
        boolean autostart = getIntent().getBooleanExtra("autostart", false);
        // Pinned by the show_log extra or the log setting; startGame may also pin it later.
        overlayPinned = getIntent().getBooleanExtra("show_log", false) || "1".equals(Launcher.get(prefs, "log"));
        String importZip = getIntent().getStringExtra("import_zip");
        if (importZip != null) {
            File zip = new File(importZip);
            launcher.importStarted();
            // Path-based import without the picker: same progress posting as onActivityResult,
            // with the file length as the size.
            GameImporter im = new GameImporter(getContentResolver(), gameDir(),
                (file, done, total, bps) -> ui.post(() -> launcher.importProgress(file, done, total, bps)));
            importer = im;
            new Thread(() -> {
                GameImporter.Result r = im.importZip(Uri.fromFile(zip), zip.length());
                // Cleared before posting the result, so a play press handled after the message
                // sees no import running.
                importer = null;
                ui.post(() -> { launcher.importFinished(r.ok, r.message); if (r.ok) refreshLauncher(); });
            }, "import").start();
        } else if (autostart && gameReady()) {
            startGame();   // surface may not exist yet — startGame() defers itself via startPending
        }
        // Starts the 300 ms status loop; it re-posts itself on each run and does work only once
        // started is set.
        poll();
    }

    // Vulkan crash guard: the native side leaves a marker file `.vk_fallback_notice`
    // (text = driver name) after falling back; show it once as a launcher notice.
    private void checkCrashGuardNotice() {
        // The native side writes this marker; its path is passed as AC_VK_FALLBACK_MARKER in
        // startGame.
        File f = new File(userDir(), ".vk_fallback_notice");
        if (!f.isFile()) return;
        try (java.io.FileInputStream fi = new java.io.FileInputStream(f)) {
            // At most 256 bytes are read; an empty file makes read return -1 and the name falls
            // back to "Custom".
            byte[] b = new byte[(int) Math.min(256L, f.length())];
            int n = fi.read(b);
            String name = n > 0 ? new String(b, 0, n, StandardCharsets.UTF_8).trim() : "Custom";
            launcher.setStatusNotice(S.f(R.string.drv_crash_fallback, name));
        } catch (Exception ignored) {}
        // Deleted even when reading failed, so the notice is shown at most once.
        f.delete();
    }

    // Delete all files in a (flat) directory; returns count deleted. No recursion and no
    // delete of the directory itself.
    private static int deleteFilesInDir(File dir) {
        // Null or non-directory returns 0 without listing anything.
        if (dir == null || !dir.isDirectory()) return 0;
        int n = 0;
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) if (f.isFile() && f.delete()) n++;
        return n;
    }

    /**
     * Registers the gyroscope only when the caller wants it, the game runs and the gyro setting is
     * not "off", and unregisters otherwise; gyroRegistered keeps repeated calls from registering
     * twice.
     */
    private void syncGyroListener(boolean wantIn) {
        if (sensorMgr == null || gyroSensor == null) return;
        String gm = Launcher.get(prefs, "gyro");
        boolean want = wantIn && started && !"off".equals(gm);
        if (want && !gyroRegistered) {
            // State is reset on each registration, so the first event after resume only sets a new
            // time reference instead of causing a jump.
            lastGyroNs = 0; gyroAccumX = gyroAccumY = 0;
            sensorMgr.registerListener(this, gyroSensor, SensorManager.SENSOR_DELAY_GAME);
            gyroRegistered = true;
        } else if (!want && gyroRegistered) {
            sensorMgr.unregisterListener(this);
            gyroRegistered = false;
        }
    }

    @Override public void onAccuracyChanged(Sensor s, int a) {}
    /**
     * Turns angular speed into relative mouse moves: rate in rad/s times the gap between events
     * gives radians, scaled to mouse units with sub-unit carry. Mode, sensitivity and invert are
     * re-read from preferences on each event, so changes apply at once.
     */
    @Override public void onSensorChanged(android.hardware.SensorEvent ev) {
        if (!started || ev.sensor.getType() != Sensor.TYPE_GYROSCOPE) return;
        String gm = Launcher.get(prefs, "gyro");
        if ("off".equals(gm)) return;
        if (lastGyroNs == 0) { lastGyroNs = ev.timestamp; return; }
        // Timestamps are nanoseconds: 20,000,000 ns between events gives dt = 0.02 s.
        float dt = (ev.timestamp - lastGyroNs) * 1e-9f;
        lastGyroNs = ev.timestamp;
        if (dt <= 0 || dt > 0.1f) return;   // gap (e.g. after resume) → skip, no jump
        // Aim mode moves only while the merged left trigger is at least 64 of 255; below that the
        // carry is dropped so a leftover fraction does not leak into the next aim.
        if ("aim".equals(gm) && lastMergedLt < 64) { gyroAccumX = gyroAccumY = 0; return; }
        float sx = ev.values[0], sy = ev.values[1], sz = ev.values[2]; // rad/s sensor-frame
        // Map the sensor frame to the display via its rotation.
        int rot;
        // If the display rotation can't be read, the landscape rotation is assumed.
        try { rot = getWindowManager().getDefaultDisplay().getRotation(); }
        catch (Exception e) { rot = Surface.ROTATION_90; }
        float yaw, pitch;
        // Each case turns the sensor axes so that yaw is horizontal and pitch vertical on screen
        // for that rotation; portrait is the default case.
        switch (rot) {
            case Surface.ROTATION_90:  yaw = sx;  pitch = -sy; break;
            case Surface.ROTATION_270: yaw = -sx; pitch = sy;  break;
            case Surface.ROTATION_180: yaw = sy;  pitch = sx;  break;
            default:                                yaw = -sy; pitch = -sx; break;  // 0=portrait
        }
        yaw += -sz * 0.25f;  // a quarter of the z rotation adds to yaw
        // Rates under 0.03 rad/s are treated as noise, so a device at rest does not drift.
        if (Math.abs(yaw)   < 0.03f) yaw = 0;
        if (Math.abs(pitch) < 0.03f) pitch = 0;
        if (yaw == 0 && pitch == 0) return;
        // A missing or unparsable sensitivity falls back to 1.
        float sens; try { sens = Float.parseFloat(Launcher.get(prefs, "gyro_sens")); } catch (Exception e) { sens = 1f; }
        boolean inv = "1".equals(Launcher.get(prefs, "gyro_invert"));
        float scale = 420f * sens;           // mouse units per radian at sensitivity 1
        gyroAccumX += yaw * dt * scale;
        gyroAccumY += (inv ? -pitch : pitch) * dt * scale;
        // Example: yaw 0.5 rad/s, dt 0.01 s, sensitivity 1 give 0.5*0.01*420 = 2.1; 2 units are
        // sent and 0.1 carries. The int cast truncates toward zero, so -2.7 sends -2 and keeps
        // -0.7.
        int ux = (int) gyroAccumX, uy = (int) gyroAccumY;
        if (ux != 0 || uy != 0) {
            gyroAccumX -= ux; gyroAccumY -= uy;
            nativeMouseDelta(ux, uy);
        }
    }

    /**
     * Called from onResume and on each regain of window focus, since the bars can come back while
     * the app is away.
     */
    void immersive() {
        // Hide status + nav bar (sticky immersive: swipe from the edge shows them temporarily).
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
    @Override public void onWindowFocusChanged(boolean f) { super.onWindowFocusChanged(f); if (f) immersive(); }

    /**
     * Nothing to do here: the surface is handed to native in surfaceChanged, which the platform
     * calls after creation with the size.
     */
    @Override public void surfaceCreated(SurfaceHolder h) {}
    // effective fps target: TM_MAX_FPS from the env extra > launcher fps setting > 60.
    int targetFps() {
        // Example: env "A=1;TM_MAX_FPS=120" returns 120; index 11 skips the "TM_MAX_FPS=" prefix.
        // An unparsable value there falls through to the fps setting.
        String extra = getIntent().getStringExtra("env");
        if (extra != null) for (String kv : extra.split(";")) {
            if (kv.trim().startsWith("TM_MAX_FPS=")) {
                try { return Integer.parseInt(kv.trim().substring(11).trim()); } catch (Exception ig) {}
            }
        }
        // A missing or non-numeric fps setting yields 60.
        try { return Integer.parseInt(Launcher.get(prefs, "fps")); } catch (Exception e) { return 60; }
    }

    // Android thermal status: 0 NONE,1 LIGHT,2 MODERATE,3 SEVERE,4 CRITICAL,5 EMERGENCY,6 SHUTDOWN
    void onThermal(int status) {
        // Example: status 2 with a target of 120 caps at 60; a target of 60 or less is never
        // capped, and a status below 2 clears the cap. Only a change is pushed to native, and only
        // while the game runs; startGame applies a cap set earlier.
        int cap = 0;
        if (status >= android.os.PowerManager.THERMAL_STATUS_MODERATE && targetFps() > 60) cap = 60;   // only targets above 60 get capped
        if (cap == thermalCapFps) return;
        thermalCapFps = cap;
        if (started) {
            nativeSetMaxFps(cap);
            requestRefreshRate(surfaceHolderSurface());
        }
    }

    // Pick the slowest display mode at the current physical resolution that still reaches the
    // target fps, and on Android 11+ also hint the surface frame rate. The mode is only set on
    // mismatch to avoid mode-switch flicker.
    void requestRefreshRate(Surface s) {
        // The target comes from targetFps, 60 when zero or negative, then the thermal cap if that
        // is lower.
        int target = targetFps();
        if (target <= 0) target = 60;
        if (thermalCapFps > 0) target = Math.min(target, thermalCapFps);
        try {
            android.view.Display d = getWindowManager().getDefaultDisplay();
            android.view.Display.Mode cur = d.getMode(), best = null;
            for (android.view.Display.Mode m : d.getSupportedModes()){
                // Only modes at the current physical resolution are compared, so no resolution
                // switch is requested.
                if (m.getPhysicalWidth()==cur.getPhysicalWidth() && m.getPhysicalHeight()==cur.getPhysicalHeight()){
                    float r = m.getRefreshRate();
                    // Modes up to 1 Hz below the target still count, so 59.94 Hz serves a 60 fps
                    // target. Example: modes 60, 90 and 120 with target 90 pick 90; with target
                    // 100 they pick 120.
                    if (r + 1f < target) continue;               // too slow for the target
                    if (best == null || r < best.getRefreshRate()) best = m;  // closest to target
                }
            }
            if (best != null) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                if (lp.preferredDisplayModeId != best.getModeId()) {
                    lp.preferredDisplayModeId = best.getModeId();
                    getWindow().setAttributes(lp);
                }
            }
            // Surface.setFrameRate needs API 30; older versions rely on the display mode alone.
            // Any failure is logged and ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && s != null)
                s.setFrameRate(target, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
        } catch (Exception ex) { Log.w(TAG, "refresh rate", ex); }
    }

    /**
     * Runs on each size or format change: records the size for targetResolution, passes the
     * surface to native, then completes a deferred start or resumes the guest.
     */
    @Override public void surfaceChanged(SurfaceHolder h, int fmt, int w, int hh) {
        if (w > 0 && hh > 0) { surfaceW = w; surfaceH = hh; }
        if (started) requestRefreshRate(h.getSurface());
        Log.i(TAG, "surfaceChanged " + w + "x" + hh);
        // The surface reaches native before a deferred startGame below calls nativeStart.
        nativeSetSurface(h.getSurface());
        surfaceReady = true;
        if (startPending) { startPending = false; startGame(); }   // deferred autostart
        // resume the guest once the surface is back (only in-game and while resumed)
        if (started && resumed) nativePause(false);
    }
    /**
     * The guest is paused before the native surface is cleared; surfaceChanged resumes it when a
     * new surface arrives.
     */
    @Override public void surfaceDestroyed(SurfaceHolder h) {
        surfaceReady = false;
        // exit_on_background kills the process immediately on surface loss
        if (started && getIntent().getBooleanExtra("exit_on_background", false))
            android.os.Process.killProcess(android.os.Process.myPid());
        // halt the guest while there is no surface to present to
        if (started) nativePause(true);
        nativeSetSurface(null);
    }

    /**
     * Unregisters the gyroscope and pauses the guest; onResume or surfaceChanged lifts the pause,
     * whichever finds the activity resumed with a surface.
     */
    @Override protected void onPause() {
        resumed = false;
        syncGyroListener(false);
        if (started) nativePause(true);
        super.onPause();
    }
    // onResume: unpause only if the surface already exists; otherwise surfaceChanged does it.
    @Override protected void onResume() { super.onResume(); resumed = true; immersive(); if (started && surfaceReady) nativePause(false); syncGyroListener(true); }

    // Game folder: the first external files volume that already has the game installed,
    // otherwise the volume with the most free space.
    File gameDir() {
        // An existing install is looked for on each external files volume first, so a copy on a
        // removable volume is found; volumes whose free space can't be read are skipped. Example:
        // no install and volumes with 5 GB and 40 GB free pick the 40 GB one.
        String name = getIntent().getStringExtra("game_dir");
        if (name == null || !name.matches("[A-Za-z0-9_-]+")) name = "BattlefieldBC2";  // reject nested paths like ".."
        File[] dirs = getExternalFilesDirs(null);
        if (dirs != null) {
            for (File d : dirs) if (d != null) {
                File g = new File(d, name);
                if (GameImporter.installed(g)) return g;
            }
            File best = null; long bestFree = -1;
            for (File d : dirs) if (d != null) {
                try {
                    long fs = GameImporter.freeBytes(d);
                    if (fs > bestFree) { bestFree = fs; best = new File(d, name); }
                } catch (Exception ignore) {}
            }
            if (best != null) return best;
        }
        return new File(getExternalFilesDir(null), name);  // fallback: app-spec external
    }
    // <first external media dir>/saves, with a .nomedia marker; separate from game/user data.
    File savesDir() {
        // Creates the saves folder on each call; the .nomedia file sits in the media root, beside
        // saves.
        File[] med = getExternalMediaDirs();
        if (med != null && med.length > 0 && med[0] != null) {
            File d = new File(med[0], "saves"); d.mkdirs();
            // createNewFile leaves an existing file alone; errors are ignored.
            try { new File(med[0], ".nomedia").createNewFile(); } catch (Exception ignore) {}
            return d;
        }
        // Fallback: no external media dir → saves under user/saves
        File d = new File(userDir(), "saves"); d.mkdirs(); return d;
    }
    /**
     * Same name check as gameDir; the folder lies under the primary app-specific external
     * directory.
     */
    File userDir() {
        // per-instance guest profile dir, overridable via the "user" extra
        String name = getIntent().getStringExtra("user");
        if (name == null || !name.matches("[A-Za-z0-9_-]+")) name = "user";  // reject nested paths like ".."
        return new File(getExternalFilesDir(null), name);
    }
    /**
     * Ready means GameImporter.installed accepts the folder gameDir picks.
     */
    boolean gameReady() { return GameImporter.installed(gameDir()); }

    // Launcher-page update: ready state + game size (async, since walking the folder can be slow).
    void refreshLauncher() {
        // Shows the checking text at once, then a background thread sums the folder size and posts
        // the detail; if sizing throws, a plain data-present text is shown.
        File g = gameDir();
        if (!gameReady()) { launcher.setReady(false, S.t(R.string.need_game)); return; }
        launcher.setReady(true, S.t(R.string.checking));
        new Thread(() -> {
            try {
                // Size in gigabytes: 12,500,000,000 bytes pass 12.5 to the format.
                String detail = S.f(R.string.ready_detail, dirSize(g) / 1e9);
                ui.post(() -> launcher.setReady(true, detail));
            } catch (Exception e) { ui.post(() -> launcher.setReady(true, S.t(R.string.data_present))); }
        }).start();
    }
    /**
     * Recursive sum of file lengths; a directory whose listing returns null counts as 0.
     */
    static long dirSize(File f) {
        if (f.isFile()) return f.length();
        long s = 0; File[] kids = f.listFiles(); if (kids != null) for (File k : kids) s += dirSize(k);
        return s;
    }

    // === Import: folder tree ===
    void pickFolder() {
        // The tree URI comes back with REQ_TREE; if no picker can be started, the import is
        // reported as failed.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { startActivityForResult(i, REQ_TREE); }
        catch (Exception e) { launcher.importFinished(false, S.f(R.string.no_picker, e.getMessage())); }
    }
    // === Import: ZIP file ===
    // */* + MIME hints: picker does not hide ZIPs with odd MIME types
    void pickZip() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
            "application/zip", "application/x-zip-compressed", "application/octet-stream"});
        try { startActivityForResult(i, REQ_ZIP); }
        catch (Exception e) { launcher.importFinished(false, S.f(R.string.no_picker, e.getMessage())); }
    }
    // picker for a custom Vulkan driver file
    void pickCustomDriver() {
        // Any file type may be picked; the URI goes to CustomDriverManager.importUri on a worker
        // thread.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        try { startActivityForResult(i, REQ_DRIVER); }
        catch (Exception e) { launcher.setStatusNotice(S.f(R.string.no_picker, e.getMessage())); }
    }
    // "Export Log" → save picker; the log is written in onActivityResult.
    void pickExportLog() {
        Intent i = LogExporter.createExportIntent("battlefield-bc2");
        try { startActivityForResult(i, REQ_EXPORT_LOG); }
        catch (Exception e) { launcher.setStatusNotice(S.f(R.string.no_picker, e.getMessage())); }
    }

    /**
     * Export and driver results return early; any other request code is handled as a game import
     * from a tree or a ZIP.
     */
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Log export: diagnostics header + full log, written to the picked document.
        if (req == REQ_EXPORT_LOG) {
            if (res != RESULT_OK || data == null || data.getData() == null) return;
            Uri dst = data.getData();
            // Header and userDir are computed on the main thread; only building and writing the
            // file run on the worker.
            String header = buildDiagnosticHeader();
            File udir = userDir();
            launcher.setStatusNotice(S.t(R.string.log_exporting));
            new Thread(() -> {
                try {
                    String content = LogExporter.buildFullExport(header, udir, "bfbc2recomp.log");
                    long written = LogExporter.writeToUri(getContentResolver(), dst, content);
                    // Size shown in whole KB, rounded up and at least 1: 1500 bytes give 2, 0
                    // bytes give 1.
                    ui.post(() -> launcher.setStatusNotice(S.f(
                            R.string.log_exported, Math.max(1, (written + 1023) / 1024))));
                } catch (Exception ex) {
                    ui.post(() -> launcher.setStatusNotice(S.f(R.string.log_export_failed, String.valueOf(ex.getMessage()))));
                }
            }, "log-export").start();
            return;
        }
        if (req == REQ_DRIVER) {
            if (res != RESULT_OK || data == null || data.getData() == null) return;
            Uri uri = data.getData();
            File ud = userDir();
            launcher.setStatusNotice(S.t(R.string.drv_importing));
            new Thread(() -> {
                CustomDriverManager.Result r = customDrivers.importUri(uri, ud);
                ui.post(() -> { launcher.setStatusNotice(r.message); launcher.refreshPage(); });
            }, "drv-import").start();
            return;
        }
        // A cancelled or empty tree or ZIP pick returns to the import page.
        if (res != RESULT_OK || data == null || data.getData() == null) {
            launcher.showImport(); return;
        }
        final Uri uri = data.getData();
        long fsize = -1;
        // The size is looked up only for ZIPs; when the provider gives none it stays -1 and is
        // passed on as such.
        if (req == REQ_ZIP) {   // optional ZIP size for the import progress
            try (android.database.Cursor c = getContentResolver().query(
                    uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
                if (c != null && c.moveToFirst() && !c.isNull(0)) fsize = c.getLong(0);
            } catch (Exception ignore) {}
        }
        final long zipSize = fsize;
        launcher.importStarted();
        GameImporter im = new GameImporter(getContentResolver(), gameDir(),
            (file, done, total, bps) -> ui.post(() -> launcher.importProgress(file, done, total, bps)));
        importer = im;
        new Thread(() -> {
            // Tree imports read the document tree; any other code takes the ZIP path with the size
            // found above.
            GameImporter.Result r = (req == REQ_TREE) ? im.importTree(uri)
                                                      : im.importZip(uri, zipSize);
            importer = null;
            ui.post(() -> { launcher.importFinished(r.ok, r.message);
                            if (r.ok) refreshLauncher(); });
        }, "import").start();
    }

    // Render size from the launcher settings: height from the resolution mode
    // (native = shorter panel side, 1080p/900p/540p, else 720), width from the aspect
    // (4:3 / 16:10 / 16:9, otherwise the panel ratio); both rounded down to even values.
    private int[] targetResolution() {
        // Example: a 2400x1080 container with res "720p" and aspect "16:9" gives h = 720, w =
        // 1280; with "native" and an aspect outside the three listed, h = 1080 and w =
        // round(1080*2400/1080) = 2400.
        String rm = Launcher.get(prefs, "res");
        String ar = Launcher.get(prefs, "aspect");
        // Prefer the frame layout size over the surface size; fall back to the surface
        // size before the first layout pass.
        int cw = containerW > 0 ? containerW : surfaceW;
        int ch = containerH > 0 ? containerH : surfaceH;
        // The larger side is taken as width, so a portrait layout still yields a landscape render
        // size.
        int panelW = Math.max(cw, ch), panelH = Math.min(cw, ch);
        if (panelW <= 0 || panelH <= 0) { panelW = 1280; panelH = 720; }
        double ratio = "4:3".equals(ar) ? 4.0 / 3.0 : "16:10".equals(ar) ? 16.0 / 10.0
                     : "16:9".equals(ar) ? 16.0 / 9.0 :(double) panelW / panelH; // Stretch/other
        int h = "native".equals(rm) ? panelH : "1080p".equals(rm) ? 1080
              : "900p".equals(rm) ? 900 : "540p".equals(rm) ? 540 : 720;
        int w = (int) Math.round(h * ratio);
        // Width and height are made even by clearing bit 0 and held to at least 320x240; a width
        // of 1281 becomes 1280.
        return new int[] { Math.max(320, w & ~1), Math.max(240, h & ~1) };
    }

    // Configures the SurfaceView for the render resolution and aspect:
    //   1) holder.setFixedSize(rw, rh) → buffer size rw×rh.
    //   2) view size on screen via setLayoutParams() — "stretch" fills the container,
    //      otherwise centered and letterboxed to the render aspect.
    // Called from startGame and again on container layout changes.
    private void applySurfaceLayout(int rw, int rh) {
        // Records the size first, so the layout listener can re-run this with the same render size
        // after a rotation.
        if (gameView == null || rw <= 0 || rh <= 0) return;
        activeRenderW = rw; activeRenderH = rh;
        String ar = Launcher.get(prefs, "aspect");
        // Before the listener has seen a size, the root frame's current size is used; if that is
        // also 0, the view fills its parent.
        int cw = containerW > 0 ? containerW : (rootFrame != null ? rootFrame.getWidth() : 0);
        int ch = containerH > 0 ? containerH : (rootFrame != null ? rootFrame.getHeight() : 0);

        FrameLayout.LayoutParams lp;
        if ("stretch".equals(ar) || cw <= 0 || ch <= 0) {
            lp = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER);
        } else {
            // Example: render 1280x720 (1.778) in a 2400x1080 container (2.222): the screen is
            // wider, so vh = 1080 and vw = round(1080*1.778) = 1920, leaving bars on the left and
            // right.
            double target = (double) rw / rh, screen = (double) cw / ch;
            int vw, vh;
            if (Math.abs(target - screen) < 0.008) {   // render aspect = screen aspect → exactly fill
                vw = cw; vh = ch;
            } else if (screen > target) { vh = ch; vw = Math.max(1, (int) Math.round(ch * target)); }
            else                        { vw = cw; vh = Math.max(1, (int) Math.round(cw / target)); }
            lp = new FrameLayout.LayoutParams(vw, vh, Gravity.CENTER);
        }
        gameView.setLayoutParams(lp);
        // setFixedSize makes the buffer the render size regardless of the view size, and the
        // system scales it to the view.
        gameView.getHolder().setFixedSize(rw, rh);
        Log.i(TAG, "surfaceLayout render=" + rw + "x" + rh + " aspect=" + ar
            + " container=" + cw + "x" + ch + " view=" + lp.width + "x" + lp.height);
    }

    /**
     * Guarded so a second call, a missing game or a running import returns without effect.
     * Settings become environment variables unless the env extra already names them, then folders,
     * surface layout and pad state are set up, and nativeStart is the last step.
     */
    void startGame() {
        if (started || !gameReady() || importer != null) return;
        // No surface yet → mark as pending; surfaceChanged() starts the game later.
        if (!surfaceReady) { startPending = true; return; }
        // Set before the launcher is hidden, so the input dispatchers and poll switch to game mode
        // at once.
        started = true;
        launcher.root.setVisibility(View.GONE);
        kbdButton.setVisibility(View.VISIBLE);
        padToggleButton.setVisibility(View.VISIBLE);
        // Log overlay shows while loading; poll() hides it once frames are presented.
        overlay.setVisibility(View.VISIBLE);
        overlayPinned = overlayPinned || "1".equals(Launcher.get(prefs, "log"));
        String extra = getIntent().getStringExtra("env");
        // Wrapped in ';' so each key check matches a whole entry: "TM_MAX_FPS=90" becomes
        // ";TM_MAX_FPS=90;", while "XTM_MAX_FPS=1" does not match ";TM_MAX_FPS=".
        extra = extra == null ? "" : ";" + extra + ";";
        if (!extra.contains(";TM_MAX_FPS=")) nativeSetEnv("TM_MAX_FPS", Launcher.get(prefs, "fps"));
        requestRefreshRate(surfaceHolderSurface());
        // A cap set by onThermal before the start is pushed now, because onThermal only sends
        // changes while started.
        if (thermalCapFps > 0) nativeSetMaxFps(thermalCapFps);
        // Game language follows the launcher setting: German, otherwise English.
        String gameLang = "German".equals(Launcher.get(prefs, "lang")) ? "german" : "english";
        if (!extra.contains(";BFBC2_LANG=")) nativeSetEnv("BFBC2_LANG", gameLang);
        if (!extra.contains(";BFBC2_PRESET=")) nativeSetEnv("BFBC2_PRESET", Launcher.get(prefs, "preset"));
        int[] wh = targetResolution();   // WxH of the render resolution
        // Example: env "TM_RENDER_SIZE=1600x900" was already exported in onCreate, so the setting
        // is skipped and the view is laid out for 1600x900; a malformed value keeps the setting's
        // size for the view.
        if (!extra.contains(";TM_RENDER_SIZE=")) nativeSetEnv("TM_RENDER_SIZE", wh[0] + "x" + wh[1]);
        else {   // explicitly set via env → SurfaceView follows that instead of the setting
            // 16 is the length of ";TM_RENDER_SIZE=", so rs starts at the value and is cut at the
            // next ';'.
            String rs = extra.substring(extra.indexOf(";TM_RENDER_SIZE=") + 16);
            int sc = rs.indexOf(';'); if (sc >= 0) rs = rs.substring(0, sc);
            String[] q = rs.split("x");
            if (q.length == 2) try { wh = new int[] { Integer.parseInt(q[0]), Integer.parseInt(q[1]) }; } catch (Exception ig) {}
        }
        applySurfaceLayout(wh[0], wh[1]);
        // temp lives in the app cache directory; each of the three folders is created if missing.
        File dir = userDir(), temp = new File(getCacheDir(), "temp"), saves = savesDir();
        dir.mkdirs(); temp.mkdirs(); saves.mkdirs();
        // Vulkan driver selection for the native loader; values from the env extra take precedence.
        String driver = Launcher.get(prefs, "driver");
        if (!extra.contains(";AC_VK_DRIVER=")) nativeSetEnv("AC_VK_DRIVER", driver);
        // Downloaded-driver paths are exported whenever one is present, whatever driver mode is
        // chosen; the custom paths only in custom mode with an installed driver.
        if (customDrivers.hasDdTurnip()) {
            if (!extra.contains(";AC_VK_DD_DIR=")) nativeSetEnv("AC_VK_DD_DIR", customDrivers.getDdDir());
            if (!extra.contains(";AC_VK_DD_LIB=")) nativeSetEnv("AC_VK_DD_LIB", customDrivers.getDdLib());
            if (!extra.contains(";AC_VK_DD_NAME=")) nativeSetEnv("AC_VK_DD_NAME", customDrivers.getDdName());
            if (!extra.contains(";AC_VK_DD_DESC=")) nativeSetEnv("AC_VK_DD_DESC", customDrivers.getDdDescription());
        }
        if ("custom".equals(driver) && customDrivers.hasInstalled()) {
            if (!extra.contains(";AC_VK_DRIVER_DIR=")) nativeSetEnv("AC_VK_DRIVER_DIR", customDrivers.getDir());
            if (!extra.contains(";AC_VK_DRIVER_LIB=")) nativeSetEnv("AC_VK_DRIVER_LIB", customDrivers.getLib());
            if (!extra.contains(";AC_VK_DRIVER_NAME=")) nativeSetEnv("AC_VK_DRIVER_NAME", customDrivers.getName());
        }
        // Boot/fallback marker files for the crash guard (see checkCrashGuardNotice); always set.
        nativeSetEnv("AC_VK_BOOT_MARKER", new File(dir, ".vk_boot_pending").getAbsolutePath());
        nativeSetEnv("AC_VK_FALLBACK_MARKER", new File(dir, ".vk_fallback_notice").getAbsolutePath());
        // Persistent saves dir for the guest.
        if (!extra.contains(";BFBC2_SAVES_DIR="))
            nativeSetEnv("BFBC2_SAVES_DIR", saves.getAbsolutePath());
        status.setText(S.t(R.string.starting_game));
        assignPads();      // initial touch overlay state + pad packet before nativeStart()
        // Registration needs started, set above; the call from onResume before the start did
        // nothing.
        syncGyroListener(true);

        File g = gameDir();
        // The executable path comes from GameImporter.exeFile for the chosen game folder, after
        // every environment variable above is set.
        nativeStart(GameImporter.exeFile(g).getAbsolutePath(), g.getAbsolutePath(),
                    dir.getAbsolutePath(), temp.getAbsolutePath());
    }

    // Once the game has started, leaving the activity (other than a configuration change)
    // ends the process.
    @Override protected void onDestroy() {
        syncGyroListener(false);
        // The system services would keep calling this activity; a recreated one registers anew.
        ((android.hardware.input.InputManager) getSystemService(INPUT_SERVICE)).unregisterInputDeviceListener(inputListener);
        if (thermalListener != null) ((android.os.PowerManager) getSystemService(POWER_SERVICE)).removeThermalStatusListener(thermalListener);
        super.onDestroy();
        // isChangingConfigurations is true during a recreate such as a rotation, which keeps the
        // process and its running guest.
        if (started && !isChangingConfigurations())
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    void poll() {
        // Runs every 300 ms on the main thread and re-posts itself at the end of each run, until
        // the activity is destroyed; a recreated activity starts its own loop.
        ui.postDelayed(() -> {
            if (isDestroyed()) return;
            if (started) {
                String st = nativeStatus();
                // Lazy-JIT progress while nothing has been presented yet.
                if (nativeIsLazyJit() && nativePresentCount() == 0) {
                    long[] js = nativeJitStats();
                    // Stats are shown only when both counters are present and one is non-zero;
                    // example line: "Lazy JIT: 1,234 compiled · 56 cached".
                    if (js != null && js.length == 2 && (js[0] > 0 || js[1] > 0))
                        st = (st != null && !st.isEmpty() ? st + "\n" : "")
                            + String.format(Locale.US, "Lazy JIT: %,d compiled · %,d cached", js[0], js[1]);
                }
                if (st != null && !st.isEmpty()) status.setText(st);
                // Fatal exit (Stopped/signal/Guest entry returned) — keep the log visible.
                boolean fatal = st != null && (st.startsWith("Stopped") || st.startsWith("signal")
                    || st.startsWith("Guest entry returned"));
                // The overlay stays up while nothing has been presented, when pinned, or after a
                // fatal status; otherwise it hides as soon as frames appear.
                boolean vis = overlayPinned || fatal || nativePresentCount() == 0;
                overlay.setVisibility(vis ? View.VISIBLE : View.GONE);
                if (vis) {   // fetch the log only while visible
                    String tail = nativeLogTail();
                    if (tail != null) log.setText(tail);
                }
            }
            poll();
        }, 300);
    }

    // Header for copied/exported logs: app, device, launcher settings and Vulkan driver state.
    private String buildDiagnosticHeader() {
        // Version lookup failures leave "?" and 0; the native summary is wrapped in a Throwable
        // catch so an error there does not stop the copy or export.
        String ver = "?";
        long code = 0;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            ver = pi.versionName;
            code = pi.getLongVersionCode();
        } catch (Exception ignored) {}
        String driver = Launcher.get(prefs, "driver");
        String ddInfo = customDrivers.hasDdTurnip()
            ? customDrivers.getDdName() + " " + customDrivers.getDdVersion() : "not downloaded";
        String customInfo = customDrivers.hasInstalled() ? customDrivers.getName() : "none";
        String active = "";
        try { active = nativeVulkanDriverSummary(); } catch (Throwable ignored) {}
        String abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "?";
        return "=== BFBC2Recomp Diagnostics ===\nApp: " + ver + " (versionCode=" + code
            + ", mode=" + (nativeIsLazyJit() ? "Lazy JIT" : "AOT + Lazy JIT")
            + ")\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE
            + ", SDK " + Build.VERSION.SDK_INT + ", ABI " + abi
            + ")\nSettings: res=" + Launcher.get(prefs, "res") + " | aspect=" + Launcher.get(prefs, "aspect")
            + " | preset=" + Launcher.get(prefs, "preset") + " | fps=" + Launcher.get(prefs, "fps")
            + " | gyro=" + Launcher.get(prefs, "gyro") + " | lang=" + Launcher.get(prefs, "lang")
            + "\nVulkan Config: mode=" + driver + " | DD-Turnip=" + ddInfo + " | Custom=" + customInfo
            + "\nVulkan Active: " + (active != null && !active.isEmpty() ? active : "(not started)")
            + "\n=============================\n";
    }

    /**
     * Volume keys go to the system; before the start keys drive launcher navigation, and in game
     * they go to the guest as pad bits or Windows virtual keys.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e){
        // Volume keys always keep their system behaviour.
        if (e.getKeyCode()==KeyEvent.KEYCODE_VOLUME_UP||e.getKeyCode()==KeyEvent.KEYCODE_VOLUME_DOWN) return super.dispatchKeyEvent(e);
        if(!started){
            // Launcher: A/Start → click the focused view; BACK/B/ESC → launcher back,
            // BACK at the top level moves the task to the background.
            boolean d=e.getAction()==KeyEvent.ACTION_DOWN;
            int k=e.getKeyCode();
            // Only the first down of a press clicks; ups and repeats are consumed so the system
            // does not also act on them.
            if(k==KeyEvent.KEYCODE_BUTTON_START||k==KeyEvent.KEYCODE_BUTTON_A){
                if(d&&e.getRepeatCount()==0){View f=getCurrentFocus();if(f!=null)f.performClick();}
                return true;
            }
            if(k==KeyEvent.KEYCODE_BACK||k==KeyEvent.KEYCODE_BUTTON_B||k==KeyEvent.KEYCODE_ESCAPE){
                // launcher.back() returning false means there is no page to go back to; only the
                // BACK key then sends the task to the background, while B and ESC stop there.
                if(d&&e.getRepeatCount()==0&&!launcher.back()&&k==KeyEvent.KEYCODE_BACK)moveTaskToBack(true);
                return true;
            }
            return super.dispatchKeyEvent(e);   // DPAD navigation stays default
        }
        // in-game: BACK → guest ESC (no exit); down without repeats, and up.
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        int k = e.getKeyCode();
        if (k == KeyEvent.KEYCODE_BACK) {
            // Repeats of a held BACK are dropped, so the guest gets one ESC down and one ESC up.
            if (e.getRepeatCount() == 0 || !down) nativeKey(VK_ESCAPE, down);
            return true;
        }
        // Physical gamepads: digital L2/R2 set the per-pad triggers, other buttons map to
        // XInput bits; everything else falls through to the keyboard mapping.
        InputDevice dv = e.getDevice();
        // The event's source and the device's declared sources are combined, so a pad button
        // reported with another source still counts as gamepad input.
        final int all = e.getSource() | (dv != null ? dv.getSources() : 0);
        final boolean isGamepad = KeyEvent.isGamepadButton(k) || (all & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
            || (all & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
            || (all & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD;
        if (isGamepad) {
            int id = e.getDeviceId();
            int[] p = physPadFor(id);
            int[] ds = physTrigFor(id);
            // Digital triggers are stored per device so the analog motion handler, which takes the
            // max with them, does not clear a held L2 or R2.
            if (k == KeyEvent.KEYCODE_BUTTON_L2)   { ds[0] = down ? 255 : 0; p[2] = ds[0]; sendMergedPad(); return true; }
            if (k == KeyEvent.KEYCODE_BUTTON_R2)   { ds[1] = down ? 255 : 0; p[3] = ds[1]; sendMergedPad(); return true; }
            int xb = xinputBit(k);
            // DPAD_CENTER has no bit in xinputBit, so it is mapped to A here.
            if (k == KeyEvent.KEYCODE_DPAD_CENTER) xb = XINPUT_GAMEPAD_A;  // DPAD center = A
            if (xb != 0) {
                // per-pad digital mask; sendMergedPad ORs all pads
                if (down) p[0] |= xb; else p[0] &= ~xb;
                sendMergedPad(); return true;
            }
        }
        // Keyboard — down without repeats, and up
        int vk = windowsKey(k);
        // Keys with neither a pad bit nor a virtual-key mapping take default handling.
        if (vk != 0) { if (e.getRepeatCount() == 0 || !down) nativeKey(vk, down); return true; }
        return super.dispatchKeyEvent(e);
    }

    // XInput button bits.
    static final int XINPUT_GAMEPAD_DPAD_UP = 0x0001, XINPUT_GAMEPAD_DPAD_DOWN = 0x0002, XINPUT_GAMEPAD_DPAD_LEFT = 0x0004,
        XINPUT_GAMEPAD_DPAD_RIGHT = 0x0008, XINPUT_GAMEPAD_START = 0x0010, XINPUT_GAMEPAD_BACK = 0x0020,
        XINPUT_GAMEPAD_LEFT_SHOULDER = 0x0100, XINPUT_GAMEPAD_RIGHT_SHOULDER = 0x0200,
        XINPUT_GAMEPAD_A = 0x1000, XINPUT_GAMEPAD_B = 0x2000,
        XINPUT_GAMEPAD_X = 0x4000, XINPUT_GAMEPAD_Y = 0x8000;

    /**
     * Maps Android pad keycodes to XInput button bits; 0 means no mapping, which sends the key on
     * to windowsKey.
     */
    static int xinputBit(int k) {
        switch (k) {
            case KeyEvent.KEYCODE_DPAD_UP: return XINPUT_GAMEPAD_DPAD_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return XINPUT_GAMEPAD_DPAD_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return XINPUT_GAMEPAD_DPAD_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return XINPUT_GAMEPAD_DPAD_RIGHT;
            case KeyEvent.KEYCODE_BUTTON_START: return XINPUT_GAMEPAD_START;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return XINPUT_GAMEPAD_BACK;
            case KeyEvent.KEYCODE_BUTTON_L1: return XINPUT_GAMEPAD_LEFT_SHOULDER;
            case KeyEvent.KEYCODE_BUTTON_R1: return XINPUT_GAMEPAD_RIGHT_SHOULDER;
            case KeyEvent.KEYCODE_BUTTON_A: return XINPUT_GAMEPAD_A;
            case KeyEvent.KEYCODE_BUTTON_B: return XINPUT_GAMEPAD_B;
            case KeyEvent.KEYCODE_BUTTON_X: return XINPUT_GAMEPAD_X;
            case KeyEvent.KEYCODE_BUTTON_Y: return XINPUT_GAMEPAD_Y;
            // Thumb-stick clicks use TouchPad's L3 and R3 bits, which have no XInput constant above.
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return TouchPad.L3;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return TouchPad.R3;
            default: return 0;
        }
    }

    // Android keycode → Windows virtual-key
    static final int VK_ESCAPE = 0x1B;
    /**
     * Letters, digits and F1-F12 are contiguous in both tables, so the offset carries over:
     * KEYCODE_C gives 'C' (0x43) and F3 gives 0x72. Arrows, Tab, Space, Enter, Del, Escape and
     * forward delete map case by case.
     */
    static int windowsKey(int k) {
        if (k >= KeyEvent.KEYCODE_A && k <= KeyEvent.KEYCODE_Z) return 'A' + (k - KeyEvent.KEYCODE_A);
        if (k >= KeyEvent.KEYCODE_0 && k <= KeyEvent.KEYCODE_9) return '0' + (k - KeyEvent.KEYCODE_0);
        if (k >= KeyEvent.KEYCODE_F1 && k <= KeyEvent.KEYCODE_F12) return 0x70 + (k - KeyEvent.KEYCODE_F1);
        switch (k) {
            case KeyEvent.KEYCODE_DPAD_UP: return 0x26;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 0x28;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 0x25;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 0x27;
            case KeyEvent.KEYCODE_TAB: return 0x09;
            case KeyEvent.KEYCODE_SPACE: return 0x20;
            case KeyEvent.KEYCODE_ENTER: return 0x0D;
            case KeyEvent.KEYCODE_DEL: return 0x08;
            case KeyEvent.KEYCODE_ESCAPE: return VK_ESCAPE;
            case KeyEvent.KEYCODE_FORWARD_DEL: return 0x2E;
            default: return 0;
        }
    }

    // stick axis → XInput range with a 0.12 dead zone
    static int axis(float v) { if (Math.abs(v) < 0.12f) return 0; return Math.max(-32767, Math.min(32767, Math.round(v * 32767))); }

    // === merged input: physical gamepads + touch pad, all sent as slot 0 ===
    // per-pad state [buttons, hat, lt, rt, lx, ly, rx, ry]
    private final int[] touchState = new int[8];       // virtual pad (TouchPad)
    /**
     * Per-device state keyed by input device id, in the same 8-slot layout as touchState; entries
     * are created on first input and dropped when the device is removed.
     */
    private final SparseArray<int[]> physPads = new SparseArray<>();
    private final SparseArray<int[]> physDigTrig = new SparseArray<>(); // per-dev [LT,RT] digital triggers

    /**
     * Get-or-create, so the first event from a new device id starts from an all-zero pad.
     */
    private int[] physPadFor(int id) { int[] p = physPads.get(id); if (p == null) { p = new int[8]; physPads.put(id, p); } return p; }
    private int[] physTrigFor(int id) { int[] t = physDigTrig.get(id); if (t == null) { t = new int[2]; physDigTrig.put(id, t); } return t; }

    // merges all sources into slot 0: OR buttons, max triggers, stronger stick (by magnitude²) wins.
    void sendMergedPad() {
        // Example: touch left stick (10000, 0) and a pad's left stick (0, 20000) give magnitudes
        // 1e8 and 4e8, so the pad's stick is sent; buttons and hats are ORed, and each trigger
        // takes the largest value. On a tie the earlier source wins, touch first.
        int b = touchState[0] | touchState[1];
        int lt = touchState[2], rt = touchState[3];
        int lx = touchState[4], ly = touchState[5], rx = touchState[6], ry = touchState[7];
        long ml = (long) lx * lx + (long) ly * ly, mr = (long) rx * rx + (long) ry * ry;
        for (int i = 0; i < physPads.size(); i++) {
            int[] p = physPads.valueAt(i);
            b |= p[0] | p[1];
            if (p[2] > lt) lt = p[2];
            if (p[3] > rt) rt = p[3];
            long l2 = (long) p[4] * p[4] + (long) p[5] * p[5]; if (l2 > ml) { ml = l2; lx = p[4]; ly = p[5]; }
            long r2 = (long) p[6] * p[6] + (long) p[7] * p[7]; if (r2 > mr) { mr = r2; rx = p[6]; ry = p[7]; }
        }
        lastMergedLt = lt;
        // Sent with send=true on each merge, idle states included, so releases reach the guest.
        nativePad(0, true, b, lt, rt, lx, ly, rx, ry);
    }

    /**
     * Checks run in order: name filter, then sources, then buttons and axes; failing any step
     * rejects the device.
     */
    static boolean isGamepad(InputDevice d) {
        if (d == null || d.isVirtual()) return false;
        // Exclude built-in input nodes by name that may report gamepad/joystick sources.
        String nm = d.getName();
        if (nm != null) {
            String nl = nm.toLowerCase(Locale.ROOT);
            // Any of these name parts rules the device out, even when its sources claim gamepad or
            // joystick.
            if (nl.contains("fingerprint") || nl.contains("fpc") || nl.contains("goodix")
                || nl.contains("uinput") || nl.contains("touchscreen") || nl.contains("gpio")
                || nl.contains("pwrkey") || nl.contains("hall") || nl.contains("headset")
                || nl.contains("virtual") || nl.contains("sensor") || nl.contains("accelerometer")
                || nl.contains("gyro")) return false;
        }
        int s = d.getSources();
        boolean gp = (s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
        boolean jy = (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
        if (!gp && !jy) return false;   // source must say gamepad/joystick
        // require at least 2 of A/B/X/Y/Start
        boolean[] hk = d.hasKeys(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
            KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_START);
        // Example: a device with only A and B counts 2 and passes; one with only START fails.
        int n = 0; for (boolean b : hk) if (b) n++;
        if (n < 2) return false;
        // plus stick axes, or a gamepad source
        return d.getMotionRange(MotionEvent.AXIS_X) != null || d.getMotionRange(MotionEvent.AXIS_Y) != null || gp;
    }

    /**
     * Checks each current input device with isGamepad; called on each overlay update.
     */
    boolean anyGamepad() {
        for (int id : InputDevice.getDeviceIds()) if (isGamepad(InputDevice.getDevice(id))) return true;
        return false;
    }

    // on game start: drop the manual overlay override, update the overlay and send the merged pad.
    void assignPads() {
        touchOverlayOverride = false;
        updateTouchPad();
        sendMergedPad();
    }

    // Touch overlay visibility: only in-game; manual toggle wins, otherwise "on", or "auto"
    // while no physical gamepad is connected.
    void updateTouchPad() {
        // Hiding also resets the overlay and zeroes touchState, then resends the merge, so no
        // touch button or stick stays held in the guest.
        String t = Launcher.get(prefs, "touch");
        boolean wantOn;
        if (!started) wantOn = false;
        else if (touchOverlayOverride) wantOn = touchOverlayUserState;
        else wantOn = t.equals("on") || (t.equals("auto") && !anyGamepad());
        if (wantOn && touchPad.getVisibility() != View.VISIBLE) {
            touchPad.setVisibility(View.VISIBLE);
        } else if (!wantOn && touchPad.getVisibility() == View.VISIBLE) {
            touchPad.reset();
            touchPad.setVisibility(View.GONE);
            java.util.Arrays.fill(touchState, 0);
            if (started) sendMergedPad();
        }
        // toggle button is dimmed while the overlay is hidden
        if (padToggleButton != null) padToggleButton.setAlpha(wantOn ? 1f : 0.45f);
    }

    // Native → rumble on slot 0: first gamepad with a vibrator, else the system vibrator.
    // low/high = 16-bit motor values; 0/0 → off.
    static void onRumble(int slot, int low, int high) {
        // Rumble for other slots is ignored; the first matching gamepad with a vibrator is used,
        // otherwise the device vibrator.
        MainActivity self = current;
        if (self == null || slot != 0) return;
        // The stronger motor is scaled from 0..65535 to 0..255: 32768 gives 127 and 65535 gives
        // 255.
        int amp = Math.min(255, Math.max(low, high) * 255 / 65535);
        Vibrator v = null;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (isGamepad(d) && d.getVibrator().hasVibrator()) { v = d.getVibrator(); break; }
        }
        if (v == null) v = (Vibrator) self.getSystemService(VIBRATOR_SERVICE);
        if (v == null || !v.hasVibrator()) return;
        if (amp <= 0) { v.cancel(); return; }
        // Each update starts a 1.5 s one-shot at the new amplitude, at least 1; a later call with
        // both motors at 0 cancels it.
        try { v.vibrate(VibrationEffect.createOneShot(1500, Math.max(1, amp))); }
        catch (Exception ex) { Log.w(TAG, "vibrate", ex); }
    }

    /**
     * Joystick, gamepad and dpad MOVE events rebuild one device's sticks, triggers and hat and
     * send the merge; other events take default handling.
     */
    @Override public boolean dispatchGenericMotionEvent(MotionEvent e) {
        if (!started) return super.dispatchGenericMotionEvent(e);
        int s = e.getSource();
        if ((s & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
            && (s & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD
            && (s & InputDevice.SOURCE_DPAD) != InputDevice.SOURCE_DPAD) return super.dispatchGenericMotionEvent(e);
        // Only MOVE carries axis data here; other actions go to default handling.
        if (e.getAction() != MotionEvent.ACTION_MOVE) return super.dispatchGenericMotionEvent(e);
        InputDevice dev = e.getDevice();
        int id = e.getDeviceId();
        int[] p = physPadFor(id);
        int[] ds = physTrigFor(id);
        // axis() drops values under 0.12 and scales to ±32767, so 0.5 gives 16384. Y is negated
        // because Android reports up as negative, so pushing up sends a positive value.
        p[4] = axis(e.getAxisValue(MotionEvent.AXIS_X));
        p[5] = axis(-e.getAxisValue(MotionEvent.AXIS_Y));
        // Which axes exist decides the layout below; some pads report the right stick on Z/RZ,
        // others on RX/RY.
        boolean hasZ = dev != null && dev.getMotionRange(MotionEvent.AXIS_Z) != null;
        boolean hasRZ = dev != null && dev.getMotionRange(MotionEvent.AXIS_RZ) != null;
        boolean hasRX = dev != null && dev.getMotionRange(MotionEvent.AXIS_RX) != null;
        boolean hasRY = dev != null && dev.getMotionRange(MotionEvent.AXIS_RY) != null;
        // Trigger axes: AXIS_LTRIGGER/RTRIGGER or AXIS_BRAKE/GAS.
        boolean trigStd = dev != null && (dev.getMotionRange(MotionEvent.AXIS_LTRIGGER) != null
                || dev.getMotionRange(MotionEvent.AXIS_RTRIGGER) != null
                || dev.getMotionRange(MotionEvent.AXIS_BRAKE) != null
                || dev.getMotionRange(MotionEvent.AXIS_GAS) != null);
        float rxf;
        float ryf;
        float ltf;
        float rtf;
        // Right stick on AXIS_Z/RZ unless the pad has AXIS_RX/RY and no full Z/RZ + trigger layout;
        // in that case Z/RZ serve as triggers when no trigger axes exist.
        if ((!hasRX && !hasRY) || (hasZ && hasRZ && trigStd)) {
            // Example: a pad with Z, RZ and trigger axes uses Z/RZ as the right stick and the
            // trigger axes as triggers; a pad with RX/RY and Z/RZ but no trigger axes takes the
            // else branch and uses Z/RZ as triggers.
            rxf = e.getAxisValue(MotionEvent.AXIS_Z);
            ryf = e.getAxisValue(MotionEvent.AXIS_RZ);
            ltf = Math.max(normTrigger(dev, e, MotionEvent.AXIS_LTRIGGER), normTrigger(dev, e, MotionEvent.AXIS_BRAKE));
            rtf = Math.max(normTrigger(dev, e, MotionEvent.AXIS_RTRIGGER), normTrigger(dev, e, MotionEvent.AXIS_GAS));
        } else {
            rxf = e.getAxisValue(MotionEvent.AXIS_RX);
            ryf = e.getAxisValue(MotionEvent.AXIS_RY);
            ltf = trigStd
                ? Math.max(normTrigger(dev, e, MotionEvent.AXIS_LTRIGGER),
                           normTrigger(dev, e, MotionEvent.AXIS_BRAKE))
                : normTrigger(dev, e, MotionEvent.AXIS_Z);
            rtf = trigStd
                ? Math.max(normTrigger(dev, e, MotionEvent.AXIS_RTRIGGER),
                           normTrigger(dev, e, MotionEvent.AXIS_GAS))
                : normTrigger(dev, e, MotionEvent.AXIS_RZ);
        }
        p[6] = axis(rxf);
        p[7] = axis(-ryf);
        // Triggers per pad: stronger of the digital L2/R2 state and the analog axis.
        p[2] = Math.max(ds[0], Math.round(ltf * 255));
        // Example: digital R2 held (255) with the analog axis at 0.2 (51) sends 255.
        p[3] = Math.max(ds[1], Math.round(rtf * 255));
        float hx = e.getAxisValue(MotionEvent.AXIS_HAT_X), hy = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // Hat values past ±0.5 set the pad's DPAD bits; hy = -1 (up) sets XINPUT_GAMEPAD_DPAD_UP.
        p[1] = (hy < -0.5f ? XINPUT_GAMEPAD_DPAD_UP : 0) | (hy > 0.5f ? XINPUT_GAMEPAD_DPAD_DOWN : 0)
             | (hx < -0.5f ? XINPUT_GAMEPAD_DPAD_LEFT : 0) | (hx > 0.5f ? XINPUT_GAMEPAD_DPAD_RIGHT : 0);
        sendMergedPad();
        return true;
    }

    // Normalise a trigger axis to [0,1]; axes whose range starts below -0.5 are treated as -1..1.
    static float normTrigger(InputDevice d, MotionEvent e, int axis) {
        // A missing device or axis gives 0, so the max() calls above pick whichever axis exists.
        InputDevice.MotionRange mr = d != null ? d.getMotionRange(axis) : null;
        if (mr == null) return 0f;
        float v = e.getAxisValue(axis);
        // Example: a -1..1 axis at rest at -1 gives 0 and at 0 gives 0.5; a 0..1 axis is only
        // clamped.
        if (mr.getMin() < -0.5f) return Math.max(0f, Math.min(1f, (v + 1f) * 0.5f));
        return Math.max(0f, Math.min(1f, v));
    }

    /**
     * Native methods from the library loaded in the static block.
     */
    static native boolean nativeIsLazyJit();
    static native int nativeClearJitCache(String dir);
    // Lazy-JIT progress {compiled, cached}.
    static native long[] nativeJitStats();
    /**
     * Called once by startGame, after the environment and the surface are set.
     */
    static native void nativeStart(String exe, String gamedir, String userdir, String tempdir);
    /**
     * true halts the guest and false resumes it; called from onPause, onResume and the surface
     * callbacks while started.
     */
    static native void nativePause(boolean p);
    /**
     * 0 lifts the cap, as onThermal sends when the status drops.
     */
    static native void nativeSetMaxFps(int fps);
    // One-line summary of the active Vulkan driver; empty before start.
    static native String nativeVulkanDriverSummary();
    static native void nativeSetSurface(Surface surface);
    /**
     * user is the pad slot, always 0 from this class; sticks are -32767..32767 and triggers 0..255
     * as built above.
     */
    static native void nativePad(int user, boolean send, int buttons, int lt, int rt, int lx, int ly, int rx, int ry);
    /**
     * x and y are fractions of the game view; wheel carries whole scroll notches.
     */
    static native void nativeMouse(float x, float y, int buttons, int wheel);
    /**
     * Relative motion in whole mouse units, used by the gyroscope path.
     */
    static native void nativeMouseDelta(int dx, int dy);
    /**
     * Virtual-key code with pressed state; used for keyboard keys, BACK and the text sink.
     */
    static native void nativeKey(int vk, boolean state);
    static native String nativeStatus();
    static native String nativeLogTail();
    /**
     * Used for env extra entries in onCreate and for settings in startGame, all before
     * nativeStart.
     */
    static native void nativeSetEnv(String name, String value);
    // number of frames presented so far
    static native int nativePresentCount();
}
