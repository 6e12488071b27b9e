/*
 * Texts in the launcher language: apply picks English or German resources without recreating the
 * activity, and t and f read and format strings from them.
 */
package ch.plum.bfbc2;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

final class S {
    private static Resources res;

    // "German" gives German, anything else English.
    static void apply(Context c, String lang) {
        Configuration conf = new Configuration(c.getResources().getConfiguration());
        conf.setLocale("German".equals(lang) ? Locale.GERMAN : Locale.ENGLISH);
        res = c.createConfigurationContext(conf).getResources();
    }
    static String t(int id) { return res.getString(id); }
    static String f(int id, Object... args) { return res.getString(id, args); }
}
