/*
 * Keeps media rows in a list, each naming a file in a temporary folder, and answers the provider
 * calls the app makes against them. insert adds a row tagged with the inserted URI's path as its
 * collection. query, openFile and delete all pick rows through match, which compares that
 * collection, an optional trailing id and the selection clauses. onCreate must run first, since it
 * makes the folder the files live in.
 */
package com.metrokook.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The media provider of the phone, for the tests: rows in memory, each with a file. */
public class TestMediaStore extends ContentProvider {
    /**
     * Package-visible, so tests in this package can read the rows the app inserted.
     */
    final List<ContentValues> rows = new ArrayList<>();
    private File dir;
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        try {
            dir = Files.createTempDirectory("media").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /**
     * Drops a trailing numeric id: /external/video/media/5 gives /external/video/media, and a path
     * without one is kept whole.
     */
    private static String collection(Uri uri) {
        String path = uri.getPath();
        return uri.getLastPathSegment().matches("\\d+") ? path.substring(0, path.lastIndexOf('/')) : path;
    }

    /**
     * A row matches when it is in the URI's collection, has the URI's id if the URI ends in one,
     * and passes every clause of the selection.
     */
    private List<ContentValues> match(Uri uri, String selection, String[] args) {
        List<ContentValues> found = new ArrayList<>();
        for (ContentValues row : rows) {
            boolean ok = collection(uri).equals(row.getAsString("collection"))
                    && (!uri.getLastPathSegment().matches("\\d+") || uri.getLastPathSegment().equals(row.getAsString("_id")));
            // Clauses are split on " AND " and clause i takes args[i], so each clause needs
            // exactly one argument, given in the same order.
            String[] clauses = selection == null ? new String[0] : selection.split(" AND ");
            for (int i = 0; i < clauses.length && ok; i++) {
                // The first word of a clause is its column; a row that lacks that column never
                // matches.
                String column = clauses[i].split(" ")[0];
                String value = row.getAsString(column);
                // In a LIKE clause each % becomes .*, so "relative_path LIKE ?" with "Movies/%"
                // matches "Movies/x/"; any other clause quotes its argument and needs the whole
                // value to equal it.
                String pattern = clauses[i].contains(" LIKE ") ? args[i].replace("%", ".*") : java.util.regex.Pattern.quote(args[i]);
                ok = value != null && value.matches(pattern);
            }
            if (ok) found.add(row);
        }
        return found;
    }

    /**
     * A row's file is named by its id and exists only once something writes it.
     */
    File file(ContentValues row) {
        return new File(dir, row.getAsString("_id"));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // Ids start at 1 and grow by one with each insert; date_modified is in seconds.
        row.put("_id", nextId++);
        row.put("collection", uri.getPath());
        row.put("date_modified", System.currentTimeMillis() / 1000);
        rows.add(row);
        return ContentUris.withAppendedId(uri, row.getAsLong("_id"));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : match(uri, selection, args)) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // _size is read from the file, which gives 0 while the file does not exist; every
                // other column comes from the row.
                values[i] = "_size".equals(projection[i]) ? file(row).length() : row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opens the file of the first row for the URI, with the mode string parsed as
        // ParcelFileDescriptor does.
        List<ContentValues> found = match(uri, null, null);
        if (found.isEmpty()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(found.get(0)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        List<ContentValues> found = match(uri, selection, args);
        // Deleting removes each matched row's file as well as the row, and returns the number of
        // rows.
        for (ContentValues row : found) file(row).delete();
        rows.removeAll(found);
        return found.size();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Changes nothing and reports no rows updated.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
