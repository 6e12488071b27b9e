/*
 * Copies the guest game's files into the game folder, from a document tree or a ZIP read through
 * the ContentResolver. The copy goes to a sibling ".import" folder that replaces the game folder
 * only when it holds the executable, so a failed or cancelled import leaves nothing installed.
 */
package ch.plum.bfbc2;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Imports the game by filling a work folder beside gameDir, named with an .import suffix, and then
 * swapping it in. importTree and importZip each pass a job to run. run clears the work folder,
 * runs the job, and replaces gameDir with the work folder by rename only if the job was not
 * cancelled and the folder holds BFBC2Game.exe. Every failure path goes through fail, which
 * deletes the work folder. The fields done, total, files and startMs are shared by run, the jobs
 * and copy, and they feed the Progress callback.
 */
class GameImporter {
    static final String EXE = "BFBC2Game.exe";

    interface Progress { void onProgress(String file, long done, long total, long bytesPerSecond); }

    static final class Result {
        final boolean ok; final String message;
        Result(boolean ok, String message) { this.ok = ok; this.message = message; }
    }

    private final ContentResolver cr;
    private final File gameDir, work;
    private final Progress progress;
    /**
     * volatile so that a cancel from another thread is seen by the copy loops; they check it after
     * each buffer and before each entry or child.
     */
    private volatile boolean cancelled;
    /**
     * done counts bytes read, total is the expected byte count or -1, and startMs marks the start
     * of run for the speed figure.
     */
    private long done, total, startMs;
    private int files;

    GameImporter(ContentResolver cr, File gameDir, Progress progress) {
        this.cr = cr; this.gameDir = gameDir; this.progress = progress;
        // For example, /x/game gives /x/game.import; it has the same parent, so the final renameTo
        // moves it within one folder.
        this.work = new File(gameDir.getParentFile(), gameDir.getName() + ".import");
    }

    static boolean installed(File dir) { return exeFile(dir).isFile(); }
    static File exeFile(File dir) { return new File(dir, EXE); }
    /**
     * Usable space, in bytes, of the volume that holds dir.
     */
    static long freeBytes(File dir) { return dir.getUsableSpace(); }

    void cancel() { cancelled = true; }

    // Copies every file under the picked tree, keeping the folder structure.
    Result importTree(Uri tree) {
        return run(() -> {
            String root = DocumentsContract.getTreeDocumentId(tree);
            // The sizes are summed from the provider's size column before copying, so progress has
            // a total from the first byte.
            total = treeSize(tree, root);
            copyTree(tree, root, work);
        });
    }

    // Extracts a ZIP; size is -1 when unknown, and progress then counts without a total.
    Result importZip(Uri zip, long size) {
        return run(() -> {
            // On this path done and total both count compressed archive bytes.
            total = size;
            InputStream raw = cr.openInputStream(zip);
            if (raw == null) throw new IOException(zip.toString());
            try (ZipInputStream in = new ZipInputStream(new FilterInputStream(raw) {
                @Override public int read(byte[] b, int o, int n) throws IOException {
                    // The counting stream sits under the ZipInputStream, so it also counts the
                    // header bytes the ZIP reader consumes.
                    int r = super.read(b, o, n); if (r > 0) done += r; return r; }
            })) {
                // A cancel stops before the next entry, and run then reports it as cancelled.
                for (ZipEntry e; (e = in.getNextEntry()) != null && !cancelled; ) {
                    // Entry names keep their folders, so the archive's layout is recreated under
                    // work.
                    File f = new File(work, e.getName());
                    if (e.isDirectory()) { f.mkdirs(); continue; }
                    // count is false because the wrapper already counted these bytes; counting
                    // them again would double done.
                    copy(in, f, e.getName(), false);
                }
            }
        });
    }

    private interface Job { void run() throws Exception; }

    private Result run(Job job) {
        // The speed in copy divides by the time since this point, so for a tree it includes the
        // size scan.
        startMs = System.currentTimeMillis();
        // Clears any leftover work folder from an earlier attempt before copying.
        deleteTree(work);
        try {
            work.mkdirs();
            job.run();
            if (cancelled) return fail(S.t(R.string.import_cancelled));
            // Checked on the work folder before gameDir is touched. For example, a ZIP whose files
            // sit under one extra folder fails here, and the current install stays as it was.
            if (!installed(work)) return fail(S.f(R.string.import_no_exe, EXE));
            deleteTree(gameDir);
            // The rename moves the finished copy into place; if it fails, fail deletes the work
            // folder.
            if (!work.renameTo(gameDir)) return fail(S.f(R.string.import_failed, gameDir.getPath()));
            // The size is MainActivity.dirSize divided by 1e9, so 9.6e9 bytes is passed as 9.6.
            return new Result(true, S.f(R.string.import_done, files, MainActivity.dirSize(gameDir) / 1e9));
        } catch (Exception e) {
            // Exceptions from the job or the file work become a failure carrying the exception
            // text, with the work folder removed.
            return fail(S.f(R.string.import_failed, String.valueOf(e.getMessage())));
        }
    }

    private Result fail(String message) { deleteTree(work); return new Result(false, message); }

    private Cursor children(Uri tree, String doc) {
        return cr.query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, doc), new String[]{
            DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_SIZE}, null, null, null);
    }

    private long treeSize(Uri tree, String doc) {
        long s = 0;
        try (Cursor c = children(tree, doc)) {
            // Column 2 is the MIME type and column 3 the size; folders recurse and files add their
            // size. A null cursor counts as empty.
            while (c != null && c.moveToNext())
                s += DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2)) ? treeSize(tree, c.getString(0)) : c.getLong(3);
        }
        return s;
    }

    private void copyTree(Uri tree, String doc, File dir) throws IOException {
        dir.mkdirs();
        try (Cursor c = children(tree, doc)) {
            // The columns are 0 document id, 1 display name and 2 MIME type, as listed in
            // children.
            while (c != null && c.moveToNext() && !cancelled) {
                File f = new File(dir, c.getString(1));
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2))) { copyTree(tree, c.getString(0), f); continue; }
                try (InputStream in = cr.openInputStream(DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0)))) {
                    if (in == null) throw new IOException(c.getString(1));
                    // count is true here: plain file bytes advance done, which matches the total
                    // from treeSize.
                    copy(in, f, c.getString(1), true);
                }
            }
        }
    }

    // count: whether the copied bytes advance done (the ZIP path counts the compressed bytes read).
    private void copy(InputStream in, File f, String name, boolean count) throws IOException {
        f.getParentFile().mkdirs();
        byte[] buf = new byte[1 << 16];
        try (OutputStream out = new FileOutputStream(f)) {
            for (int n; (n = in.read(buf)) > 0 && !cancelled; ) {
                out.write(buf, 0, n);
                if (count) done += n;
                // Elapsed time is at least 1 ms, so the division never divides by zero. For
                // example, 5e8 bytes in 10000 ms gives 5e7 bytes per second.
                long ms = Math.max(1, System.currentTimeMillis() - startMs);
                // Reported after every 64 KiB buffer; on the ZIP path total may be -1.
                progress.onProgress(name, done, total, done * 1000 / ms);
            }
        }
        // Counts every file that was started, including one cut short by a cancel.
        files++;
    }

    /**
     * Package-visible and depth-first; run and fail also use it for the work folder.
     */
    static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }
}
