/* Stand-in for androidx.core.content.FileProvider (androidx is not served here): turns a file
 * under the app's cache, files or external files folder into content://<authority>/<root>/<path>,
 * and serves the file behind such a URI read-only to the app that receives it. */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {
    /**
     * This stub always uses these three root names for the cache, files and external files
     * folders, while the library reads names and folders from the provider's XML paths metadata.
     */
    private static final String[] ROOTS = {"cache", "files", "external_files"};

    private static File root(Context context, String name) {
        switch (name) {
            case "cache":
                return context.getCacheDir();
            case "files":
                return context.getFilesDir();
            default:
                return context.getExternalFilesDir(null);
        }
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            for (String name : ROOTS) {
                File dir = root(context, name);
                if (dir == null) continue;
                String base = dir.getCanonicalPath() + File.separator;
                if (path.startsWith(base)) {
                    return new Uri.Builder().scheme("content").authority(authority)
                            .appendPath(name).appendEncodedPath(Uri.encode(path.substring(base.length()), "/")).build();
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve " + file, e);
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        String first = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        String rest = uri.getPath().substring(first.length() + 1);
        try {
            for (String name : ROOTS) {
                File dir = root(getContext(), name);
                if (name.equals(first) && dir != null) {
                    File file = new File(dir, rest).getCanonicalFile();
                    if (file.getPath().startsWith(dir.getCanonicalPath() + File.separator)) return file;
                }
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        throw new FileNotFoundException("Not a shared file: " + uri);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The stub always opens read-only and ignores mode, while the library opens with the
        // requested mode.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The library returns a cursor with display name and size; this stub returns null.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The library's delete removes the file and returns 1 or 0; this stub throws.
        throw new UnsupportedOperationException("No external deletes");
    }
}
