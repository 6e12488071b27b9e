/*
 * Vulkan drivers that startGame hands to the native loader: the DD-Turnip driver downloaded from
 * its release feed (a latest-release JSON with tag_name, name, body and assets), and one custom
 * driver picked as a .so or a ZIP holding one. Each lives in its own folder under
 * <user>/drivers; its folder, library and name are kept in the launcher's preferences.
 */
package ch.plum.bfbc2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads or imports a Vulkan driver library and records where it sits.
 * downloadLatestDroidDeckTurnip reads the release JSON from the configured feed and downloads the
 * first .zip asset to a temporary file. It unpacks that file flat into drivers/dd-turnip and
 * stores the folder, library, name, description and version in the preferences. importUri does the
 * same for a picked .so or ZIP, into drivers/custom. The has and get accessors read only those
 * preference keys. Both install actions catch every exception and return a Result instead of
 * throwing.
 */
final class CustomDriverManager {
    /** Download progress: a message and a percentage. */
    interface Progress { void update(String msg, int pct); }

    /** The text the launcher shows for a download, import or failure. */
    static final class Result {
        /**
         * Always built through S, so it is in the current launcher language.
         */
        final String message;
        Result(String message) { this.message = message; }
    }

    /**
     * Used only when the dd_feed preference is unset; any URL that returns the same release JSON
     * shape can replace it.
     */
    static final String DEFAULT_FEED = "https://api.github.com/repos/Droid-Deck/Drivers/releases/latest";
    private final ContentResolver resolver;
    private final SharedPreferences prefs;

    /**
     * Only the resolver is kept from the context; it reads picked documents and their display
     * names.
     */
    CustomDriverManager(Context c, SharedPreferences prefs) {
        this.resolver = c.getContentResolver();
        this.prefs = prefs;
    }

    /**
     * True only when dd_lib is non-empty and names a regular file inside dd_dir, so a deleted
     * library reads as not installed even while its preferences remain.
     */
    boolean hasDdTurnip() { return new File(getDdDir(), getDdLib()).isFile() && !getDdLib().isEmpty(); }
    /**
     * Each getter returns an empty string when its key was never written or has been removed.
     */
    String getDdDir() { return prefs.getString("dd_dir", ""); }
    String getDdLib() { return prefs.getString("dd_lib", ""); }
    String getDdName() { return prefs.getString("dd_name", ""); }
    String getDdDescription() { return prefs.getString("dd_desc", ""); }
    String getDdVersion() { return prefs.getString("dd_version", ""); }
    /**
     * Same rule as hasDdTurnip, applied to the custom_* keys.
     */
    boolean hasInstalled() { return new File(getDir(), getLib()).isFile() && !getLib().isEmpty(); }
    String getDir() { return prefs.getString("custom_dir", ""); }
    String getLib() { return prefs.getString("custom_lib", ""); }
    String getName() { return prefs.getString("custom_name", ""); }

    /** Asks the feed (setting dd_feed) for its latest release and installs that release's ZIP. */
    Result downloadLatestDroidDeckTurnip(File userDir, Progress p) {
        // Network, JSON and file exceptions all end in the catch below and become a drv_failed
        // Result.
        try {
            p.update(S.t(R.string.dd_checking), 0);
            JSONObject rel;
            // The whole release JSON is buffered in memory and decoded as UTF-8. Passing a total
            // of -1 makes copy report no progress for this small read.
            try (InputStream in = open(prefs.getString("dd_feed", DEFAULT_FEED)).getInputStream()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                copy(in, b, -1, null, null);
                rel = new JSONObject(b.toString("UTF-8"));
            }
            // optString gives an empty string for a missing tag_name; the tag is used in messages
            // and stored as the version.
            String tag = rel.optString("tag_name"), url = null, file = null;
            JSONArray assets = rel.optJSONArray("assets");
            // The url == null condition ends the loop at the first asset whose name ends in .zip.
            // A missing assets array skips the loop entirely.
            for (int i = 0; assets != null && i < assets.length() && url == null; i++) {
                JSONObject a = assets.getJSONObject(i);
                if (a.optString("name").endsWith(".zip")) { file = a.getString("name"); url = a.getString("browser_download_url"); }
            }
            // Without a ZIP asset, nothing on disk has been changed yet.
            if (url == null) throw new IOException("no .zip in release " + tag);
            HttpURLConnection c = open(url);
            File dir = new File(userDir, "drivers/dd-turnip");
            // The archive is placed beside the target folder, not inside it, because unzip empties
            // that folder before extracting.
            File zip = new File(userDir, "drivers/dd-turnip.zip");
            zip.getParentFile().mkdirs();
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(zip)) {
                // The content length drives the percentage; when the server sends none (-1), copy
                // reports nothing. For example, 25 MB done of 50 MB reports 50.
                copy(in, out, c.getContentLengthLong(), file, p);
            }
            String lib;
            // unzip clears the previous dd-turnip folder first, so an older driver is replaced
            // only here, after the download has finished.
            try (ZipInputStream zin = new ZipInputStream(new java.io.FileInputStream(zip))) { lib = unzip(zin, dir); }
            zip.delete();
            // The folder was already emptied, so earlier dd_* preferences now name a missing file
            // and hasDdTurnip reads false.
            if (lib == null) return new Result(S.f(R.string.drv_failed, S.t(R.string.drv_no_lib)));
            // The release name falls back to the tag, and body becomes dd_desc. apply updates the
            // in-memory preferences at once and writes them to disk in the background.
            prefs.edit().putString("dd_dir", dir.getAbsolutePath()).putString("dd_lib", lib)
                .putString("dd_name", rel.optString("name", tag)).putString("dd_desc", rel.optString("body"))
                .putString("dd_version", tag).apply();
            return new Result(S.f(R.string.dd_done, tag));
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null" instead of
            // passing null to the format.
            return new Result(S.f(R.string.drv_failed, String.valueOf(e.getMessage())));
        }
    }

    /** Installs a picked .so, or the .so inside a picked ZIP, as the custom driver. */
    Result importUri(Uri uri, File userDir) {
        try {
            // displayName falls back to the URI's last segment, so the name is never null but may
            // lack an extension.
            String name = displayName(uri);
            File dir = new File(userDir, "drivers/custom");
            // The previous custom driver is deleted before anything is read, so hasInstalled reads
            // false from here until the new preferences are written.
            deleteTree(dir);
            String lib;
            try (InputStream in = resolver.openInputStream(uri)) {
                // Only the suffix decides: any name not ending in .so is read as a ZIP archive.
                if (name.endsWith(".so")) {
                    dir.mkdirs();
                    // A plain library keeps its picked file name, which becomes custom_lib.
                    try (OutputStream out = new FileOutputStream(new File(dir, name))) { copy(in, out, -1, null, null); }
                    lib = name;
                } else {
                    // unzip clears and recreates dir itself; the ZipInputStream wraps the resolver
                    // stream, which the outer try closes.
                    lib = unzip(new ZipInputStream(in), dir);
                }
            }
            // A ZIP without a .so still leaves its other unpacked files, so the folder is removed
            // here.
            if (lib == null) { deleteTree(dir); return new Result(S.f(R.string.drv_failed, S.t(R.string.drv_no_lib))); }
            // Only a trailing .so or .zip is stripped; for example, "turnip-v1.zip" is stored as
            // "turnip-v1".
            String shown = name.replaceAll("\\.(so|zip)$", "");
            prefs.edit().putString("custom_dir", dir.getAbsolutePath()).putString("custom_lib", lib)
                .putString("custom_name", shown).apply();
            return new Result(S.f(R.string.drv_imported, shown));
        } catch (Exception e) {
            return new Result(S.f(R.string.drv_failed, String.valueOf(e.getMessage())));
        }
    }

    /**
     * The folder and all three custom_* keys are removed together, so hasInstalled and getName
     * both read empty afterwards.
     */
    void removeCustom(File userDir) {
        deleteTree(new File(userDir, "drivers/custom"));
        prefs.edit().remove("custom_dir").remove("custom_lib").remove("custom_name").apply();
    }

    // The provider's display name, else the last path segment.
    private String displayName(Uri uri) {
        // Query failures and a missing or null column are swallowed so that the fallback below
        // still runs.
        try (Cursor c = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
        } catch (Exception ignored) {}
        // File.getName keeps only the text after the last separator; a null segment becomes the
        // text "null".
        return new File(String.valueOf(uri.getLastPathSegment())).getName();
    }

    /**
     * getResponseCode performs the request, so callers receive an already-connected stream, and
     * any status other than 200 throws.
     */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // 15 s to connect and 30 s between reads; a stalled transfer ends in a timeout exception
        // that the caller catches.
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode() + " " + url);
        return c;
    }

    // Unpacks the archive's files flat into dir (emptied first); returns the .so found, or null.
    private static String unzip(ZipInputStream zin, File dir) throws IOException {
        // Clearing first keeps files from an earlier install from mixing with the new one.
        deleteTree(dir);
        dir.mkdirs();
        String lib = null;
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            if (e.isDirectory()) continue;
            // Folder parts of each entry name are dropped, so a/b/lib.so is written as dir/lib.so.
            // Entries sharing a base name overwrite each other, and the last one stays.
            String n = new File(e.getName()).getName();
            // copy reads until the current entry ends, because ZipInputStream reports end of
            // stream at each entry boundary.
            try (OutputStream out = new FileOutputStream(new File(dir, n))) { copy(zin, out, -1, null, null); }
            // With several .so entries, the last one in archive order is returned.
            if (n.endsWith(".so")) lib = n;
        }
        return lib;
    }

    // Copies in to out; with a total and a Progress, reports the share done under file's name.
    private static void copy(InputStream in, OutputStream out, long total, String file, Progress p) throws IOException {
        byte[] buf = new byte[65536];
        long done = 0;
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            done += n;
            // done * 100 / total is computed in long arithmetic and capped at 99; for example, 30
            // MB of 40 MB reports 75.
            if (p != null && total > 0) p.update(S.f(R.string.dd_downloading, file), (int) Math.min(99, done * 100 / total));
        }
    }

    /**
     * Depth-first: children go before their folder because File.delete removes only empty
     * directories. A missing path lists as null and does nothing.
     */
    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }
}
