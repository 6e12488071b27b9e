/*
 * Log text for copy and export: a filtered tail for the clipboard, the whole log behind the
 * diagnostics header for a file, and the save picker intent and the write to the picked document.
 */
package ch.plum.bfbc2;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class LogExporter {
    // Last lines of the log without blank lines and runs of repeated lines; a missing log says so.
    static String readFilteredTail(File log, int lines) {
        if (!log.isFile()) return S.t(R.string.log_missing);
        List<String> kept = new ArrayList<>();
        try {
            for (String l : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
                if (l.trim().isEmpty() || (!kept.isEmpty() && kept.get(kept.size() - 1).equals(l))) continue;
                kept.add(l);
            }
        } catch (IOException e) { return S.t(R.string.log_missing); }
        return String.join("\n", kept.subList(Math.max(0, kept.size() - lines), kept.size())) + "\n";
    }

    static Intent createExportIntent(String baseName) {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TITLE, baseName + "-log-"
            + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".txt");
        return i;
    }

    static String buildFullExport(String header, File userDir, String logName) throws IOException {
        File log = new File(userDir, logName);
        return header + (log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
                                      : S.t(R.string.log_missing));
    }

    static long writeToUri(ContentResolver cr, Uri uri, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        try (OutputStream o = cr.openOutputStream(uri, "wt")) {
            if (o == null) throw new IOException(uri.toString());
            o.write(b);
        }
        return b.length;
    }
}
