/*
 * The launcher page, built in code: a main page with the ready state and Play or the way to
 * import, and sub-pages for the import, settings, drivers and tools. Settings are cycle buttons
 * that write the preference file MainActivity reads through get; actions go back through Actions.
 */
package ch.plum.bfbc2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Builds the whole launcher UI in code as one vertical column inside a scroll view, and redraws it
 * from scratch on each state change. The page field picks which of five pages build draws: main,
 * import, settings, drivers or tools. setReady, importStarted and importFinished update fields and
 * call build. setDriverProgress and importProgress only change the text of the live views held in
 * driverView and importView. Settings are stored as preference strings and read through get, which
 * supplies the defaults; everything that leaves the launcher goes through Actions.
 */
final class Launcher {
    /**
     * Colours the title, the notice line and focused or pressed buttons.
     */
    static int ACCENT = Color.rgb(255, 168, 38);

    /** What the launcher's buttons ask of MainActivity. */
    interface Actions {
        void play();
        void importFolder();
        void importZip();
        void cancelImport();
        void onLanguageChanged(String lang);
        void clearJitCache();
        String jitCacheInfo();
        void downloadDdTurnip();
        String ddTurnipVersion();
        void importCustomDriver();
        void removeCustomDriver();
        String customDriverName();
        boolean hasGyroscope();
        void copyLog();
        void exportLog();
        void quit();
    }

    // Defaults follow MainActivity's own fall-backs (fps 60, render height 720, touch auto).
    private static final Map<String, String> DEFAULTS = new HashMap<>();
    static {
        // A flat list of key and value pairs that the loop below reads two at a time.
        String[] kv = { "lang", "English", "log", "0", "gyro", "aim", "gyro_sens", "1", "gyro_invert", "0",
            "fps", "60", "res", "720p", "aspect", "16:9", "preset", "medium", "driver", "system", "touch", "auto" };
        // kv[i] is the key and kv[i + 1] its value.
        for (int i = 0; i < kv.length; i += 2) DEFAULTS.put(kv[i], kv[i + 1]);
    }

    /** The stored setting, or its default. */
    static String get(SharedPreferences p, String key) { return p.getString(key, DEFAULTS.get(key)); }

    /**
     * root is the view the activity shows; col holds everything build adds.
     */
    final ScrollView root;
    private final Activity act;
    private final SharedPreferences prefs;
    private final Actions actions;
    private final LinearLayout col;
    /**
     * One of main, import, settings, drivers or tools; build switches on it.
     */
    private String page = "main";
    /**
     * ready chooses Play or Import on the main page; importing switches the import page to its
     * progress view.
     */
    private boolean ready, importing;
    /**
     * These texts survive rebuilds, so a page redrawn later still shows the last detail, notice,
     * driver and import messages.
     */
    private String detail = "", notice = "", driverMsg = "", importText = "", importResult = "";
    /**
     * Non-null only while the page that created them is shown; build resets them, so progress that
     * arrives on another page is stored but not drawn.
     */
    private TextView driverView, importView;
    /**
     * The first button built on a page; it receives focus at the end of build, so key navigation
     * starts there.
     */
    private View firstButton;

    Launcher(Activity act, SharedPreferences prefs, Actions actions) {
        this.act = act; this.prefs = prefs; this.actions = actions;
        root = new ScrollView(act);
        root.setBackgroundColor(Color.rgb(8, 8, 12));
        col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(48, 36, 48, 24);
        root.addView(col);
        build();
    }

    /**
     * Every label is read through S during build, so a rebuild shows the texts in the current
     * language.
     */
    void refreshTexts() { build(); }
    void refreshPage() { build(); }

    void setReady(boolean ready, String detail) {
        this.ready = ready; this.detail = detail;
        // Other pages don't show the ready state, so they are not redrawn; the new state appears
        // on the next build.
        if (page.equals("main")) build();
    }

    // The page is shown afresh, so that it shows the state that the notice reports.
    void setStatusNotice(String s) { notice = s; build(); }

    void setDriverProgress(String msg, int pct) {
        // For example, ("Downloading", 42) shows "Downloading · 42%"; a value of 100 or more shows
        // the message alone.
        driverMsg = pct < 100 ? msg + " · " + pct + "%" : msg;
        // Only the drivers page has this live view; elsewhere the text waits in driverMsg until
        // the next build.
        if (driverView != null) driverView.setText(driverMsg);
    }

    /**
     * Clears both the progress text and the last result, then opens the import page in its
     * progress state.
     */
    void importStarted() { importing = true; importText = importResult = ""; page = "import"; build(); }

    void importProgress(String file, long done, long total, long bytesPerSecond) {
        // Values are in megabytes. Math.max keeps the shown total at least equal to done, so with
        // an unknown total of -1 and 3e8 bytes done it shows 300 of 300.
        importText = S.f(R.string.import_progress, file, done / 1e6, Math.max(done, total) / 1e6, bytesPerSecond / 1e6);
        if (importView != null) importView.setText(importText);
    }

    // A good import returns to the main page with its message; a failed one shows it on the
    // import page.
    void importFinished(boolean ok, String message) {
        importing = false;
        // The notice then stays on every page until setStatusNotice or another good import
        // replaces it.
        if (ok) { page = "main"; notice = message; }
        else { page = "import"; importResult = message; }
        build();
    }

    void showImport() { page = "import"; build(); }

    /** From a sub-page back to the main page; false on the main page. */
    boolean back() {
        if (page.equals("main")) return false;
        page = "main"; build();
        return true;
    }

    private void build() {
        // The whole page is rebuilt from the fields; views and focus from the old page are
        // dropped.
        col.removeAllViews();
        firstButton = null; driverView = importView = null;
        TextView title = text(S.t(R.string.app_name), 22, ACCENT);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        col.addView(title);
        switch (page) {
            case "main":
                col.addView(text(detail, 15, Color.rgb(212, 216, 224)));
                // When not ready, the same slot opens the import page instead.
                if (ready) button(S.t(R.string.play), actions::play);
                else button(S.t(R.string.import_game), this::showImport);
                button(S.t(R.string.settings), () -> open("settings"));
                button(S.t(R.string.drivers), () -> open("drivers"));
                button(S.t(R.string.tools), () -> open("tools"));
                button(S.t(R.string.quit), actions::quit);
                break;
            case "import":
                // While importing, only the progress line and Cancel are drawn, so no second
                // import can be started from this page.
                if (importing) {
                    importView = text(importText, 15, Color.rgb(212, 216, 224));
                    col.addView(importView);
                    button(S.t(R.string.cancel), actions::cancelImport);
                } else {
                    button(S.t(R.string.import_folder), actions::importFolder);
                    button(S.t(R.string.import_zip), actions::importZip);
                    col.addView(text(importResult, 15, Color.rgb(212, 216, 224)));
                }
                break;
            case "settings":
                option(R.string.set_lang, "lang", "English", "German");
                option(R.string.set_log, "log", "0", "1");
                // Gyroscope options appear only when a sensor is present; their stored values stay
                // unchanged while hidden.
                if (actions.hasGyroscope()) {
                    option(R.string.set_gyro, "gyro", "off", "aim", "always");
                    option(R.string.set_gyro_sens, "gyro_sens", "0.5", "1", "1.5", "2");
                    option(R.string.set_gyro_invert, "gyro_invert", "0", "1");
                }
                option(R.string.set_fps, "fps", "30", "60", "90", "120");
                option(R.string.set_res, "res", "native", "1080p", "900p", "720p", "540p");
                option(R.string.set_aspect, "aspect", "16:9", "16:10", "4:3", "stretch");
                option(R.string.set_preset, "preset", "low", "medium", "high");
                option(R.string.set_touch, "touch", "auto", "on", "off");
                break;
            case "drivers":
                option(R.string.set_driver, "driver", "system", "dd-turnip", "custom");
                // Both null and an empty string count as no DD-Turnip installed.
                String ver = actions.ddTurnipVersion();
                col.addView(text(ver == null || ver.isEmpty() ? S.t(R.string.dd_none)
                                 : S.f(R.string.dd_installed, ver), 15, Color.rgb(212, 216, 224)));
                button(S.t(R.string.dd_download), actions::downloadDdTurnip);
                // Kept in driverView so that setDriverProgress can update it without a rebuild.
                driverView = text(driverMsg, 15, Color.rgb(212, 216, 224));
                col.addView(driverView);
                String name = actions.customDriverName();
                boolean has = name != null && !name.isEmpty();
                col.addView(text(has ? S.f(R.string.custom_installed, name) : S.t(R.string.custom_none),
                                 15, Color.rgb(212, 216, 224)));
                button(S.t(R.string.custom_import), actions::importCustomDriver);
                // Remove is offered only when a custom driver name is known.
                if (has) button(S.t(R.string.custom_remove), actions::removeCustomDriver);
                break;
            case "tools":
                // The label embeds the cache info as it was at build time; it changes only on the
                // next build.
                button(S.f(R.string.clear_jit, actions.jitCacheInfo()), actions::clearJitCache);
                button(S.t(R.string.copy_log), actions::copyLog);
                button(S.t(R.string.export_log), actions::exportLog);
                break;
        }
        // Back comes after each sub-page's own buttons, so firstButton on a sub-page is its first
        // action.
        if (!page.equals("main")) button(S.t(R.string.back), this::back);
        col.addView(text(notice, 15, ACCENT));
        if (firstButton != null) firstButton.requestFocus();
    }

    private void open(String p) { page = p; build(); }

    private TextView text(String s, float size, int color) {
        TextView t = new TextView(act);
        t.setText(s);
        t.setTextSize(size);
        t.setTextColor(color);
        t.setPadding(0, 12, 0, 12);
        return t;
    }

    // A focusable button: light text on grey, dark text on the accent when focused or pressed.
    private TextView button(String label, Runnable r) {
        // The colour 0 is replaced just below by the state list.
        TextView b = text(label, 18, 0);
        // A state list uses the first row that matches: focused, then pressed, then the empty
        // default. The default row therefore has to come last.
        b.setTextColor(new ColorStateList(new int[][] { { android.R.attr.state_focused },
            { android.R.attr.state_pressed }, {} }, new int[] { Color.BLACK, Color.BLACK, Color.WHITE }));
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(ACCENT));
        bg.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(ACCENT));
        bg.addState(new int[0], new ColorDrawable(Color.rgb(42, 46, 54)));
        b.setBackground(bg);
        b.setPadding(32, 18, 32, 18);
        b.setFocusable(true);
        b.setClickable(true);
        b.setOnClickListener(v -> r.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.setMargins(0, 8, 0, 8);
        col.addView(b, lp);
        if (firstButton == null) firstButton = b;
        return b;
    }

    // A setting as a cycle button "Label: value"; each click stores the next value.
    private void option(int label, String key, String... values) {
        // The one-element array lets the click lambda reach the button it belongs to, because
        // button returns it only after the lambda exists.
        TextView[] b = new TextView[1];
        b[0] = button("", () -> {
            // An unknown stored value gives index -1, so the cycle restarts at the first value;
            // for example, fps "75" becomes "30". The last value wraps around to the first.
            int i = java.util.Arrays.asList(values).indexOf(get(prefs, key));
            String next = values[(i + 1) % values.length];
            prefs.edit().putString(key, next).apply();
            // A language change goes to Actions instead of updating this button, since every label
            // on the page depends on it.
            if (key.equals("lang")) actions.onLanguageChanged(next);
            else b[0].setText(S.t(label) + ": " + shown(key, next));
        });
        // The label is set once at build, from the stored value or its default.
        b[0].setText(S.t(label) + ": " + shown(key, get(prefs, key)));
    }

    // Numbers stay as they are; 0/1 switches and named values show their words.
    private static String shown(String key, String v) {
        // Without this, gyro_sens "1" would show as On.
        if (key.equals("gyro_sens")) return v;
        switch (v) {
            case "0": case "off": return S.t(R.string.opt_off);
            // 0/1 switches share these words with on and off, so log "1" shows On while fps values
            // reach the default case.
            case "1": case "on": return S.t(R.string.opt_on);
            case "aim": return S.t(R.string.opt_aim);
            case "always": return S.t(R.string.opt_always);
            case "auto": return S.t(R.string.opt_auto);
            case "low": return S.t(R.string.opt_low);
            case "medium": return S.t(R.string.opt_medium);
            case "high": return S.t(R.string.opt_high);
            case "system": return S.t(R.string.opt_system);
            case "native": return S.t(R.string.opt_native);
            case "stretch": return S.t(R.string.opt_stretch);
            default: return v;
        }
    }
}
