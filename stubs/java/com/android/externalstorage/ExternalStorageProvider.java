/*
 * Stand-in for the system's storage documents provider (authority
 * com.android.externalstorage.documents), which Robolectric doesn't have. It is not the real
 * provider: it serves one local folder as the root "primary", with document ids "primary:<path>",
 * so that a run can answer the folder picker with a tree Uri that GameImporter reads.
 */
package com.android.externalstorage;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import org.robolectric.android.controller.ContentProviderController;

import java.io.File;
import java.io.FileNotFoundException;

public class ExternalStorageProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static File base;

    /** Registers the provider for the running Robolectric application, serving folder. */
    public static void install(File folder) {
        base = folder;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        ContentProviderController.of(new ExternalStorageProvider()).create(info);
    }

    /** The tree Uri that the folder picker gives for path, relative to the served folder. */
    public static Uri treeUri(String path) {
        return android.provider.DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + path);
    }

    @Override public boolean onCreate() { return true; }

    private static File file(String docId) { return new File(base, docId.substring(docId.indexOf(':') + 1)); }

    private static void row(MatrixCursor c, String docId, File f) {
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, docId).add(Document.COLUMN_DISPLAY_NAME, f.getName())
            .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
            .add(Document.COLUMN_SIZE, f.length()).add(Document.COLUMN_FLAGS, 0);
    }

    private static String[] columns(String[] projection) {
        return projection != null ? projection : new String[] { Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS };
    }

    @Override public Cursor queryRoots(String[] projection) {
        MatrixCursor c = new MatrixCursor(projection != null ? projection
            : new String[] { Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS });
        c.newRow().add(Root.COLUMN_ROOT_ID, "primary").add(Root.COLUMN_DOCUMENT_ID, "primary:")
            .add(Root.COLUMN_TITLE, base.getName()).add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_IS_CHILD);
        return c;
    }

    @Override public Cursor queryDocument(String docId, String[] projection) throws FileNotFoundException {
        File f = file(docId);
        if (!f.exists()) throw new FileNotFoundException(docId);
        MatrixCursor c = new MatrixCursor(columns(projection));
        row(c, docId, f);
        return c;
    }

    @Override public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
        MatrixCursor c = new MatrixCursor(columns(projection));
        File[] kids = file(parentId).listFiles();
        String prefix = parentId.endsWith(":") ? parentId : parentId + "/";
        if (kids != null) for (File k : kids) row(c, prefix + k.getName(), k);
        return c;
    }

    @Override public ParcelFileDescriptor openDocument(String docId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(docId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public boolean isChildDocument(String parentId, String docId) {
        return docId.startsWith(parentId.endsWith(":") ? parentId : parentId + "/");
    }
}
