/*
 * Stand-in for the system's storage documents provider (authority
 * com.android.externalstorage.documents), which Robolectric doesn't have. It is not the real
 * provider: it serves one local folder as the root "primary", with document ids "primary:<path>",
 * so that a run can answer the folder picker with a tree Uri that GameImporter reads. It answers
 * the DocumentsContract Uris as a plain ContentProvider, because Robolectric's ContentResolver
 * calls the query form that DocumentsProvider refuses.
 */
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.android.controller.ContentProviderController;

import java.io.File;
import java.io.FileNotFoundException;

public class ExternalStorageProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static File base;

    /** Registers the provider for the running Robolectric application, serving folder. */
    public static void install(File folder) {
        base = folder;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        ContentProviderController.of(new ExternalStorageProvider()).create(info);
    }

    /** The tree Uri that the folder picker gives for path, relative to the served folder. */
    public static Uri treeUri(String path) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + path);
    }

    @Override public boolean onCreate() { return true; }

    private static File file(String docId) { return new File(base, docId.substring(docId.indexOf(':') + 1)); }

    // A document Uri gives that document's row; one ending in /children gives its children's rows.
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String docId = DocumentsContract.getDocumentId(uri);
        MatrixCursor c = new MatrixCursor(projection != null ? projection : new String[] { Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE });
        if (!"children".equals(uri.getLastPathSegment())) { row(c, docId, file(docId)); return c; }
        File[] kids = file(docId).listFiles();
        String prefix = docId.endsWith(":") ? docId : docId + "/";
        if (kids != null) for (File k : kids) row(c, prefix + k.getName(), k);
        return c;
    }

    private static void row(MatrixCursor c, String docId, File f) {
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, docId).add(Document.COLUMN_DISPLAY_NAME, f.getName())
            .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
            .add(Document.COLUMN_SIZE, f.length());
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
