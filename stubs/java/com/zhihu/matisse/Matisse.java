// Stand-in for Matisse (com.zhihu.matisse, not served here; its gallery and camera can't run here). The pick is done by
// the system's content picker (ACTION_GET_CONTENT), so what comes back is the files that the user (or a test, through
// that request's result: data or clip data) hands over; obtainResult/obtainPathResult read them, at most maxSelectable.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Matisse {
    // The limit of the last pick and the app context that resolves content URIs to files.
    static int maxSelectable = Integer.MAX_VALUE;
    static Context appContext;

    private final WeakReference<Activity> activity;

    private Matisse(Activity activity) {
        this.activity = new WeakReference<>(activity);
        appContext = activity.getApplicationContext();
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        return new SelectionCreator(this, mimeTypes);
    }

    Activity getActivity() {
        return activity.get();
    }

    public static List<Uri> obtainResult(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data == null) {
            return uris;
        }
        if (data.getClipData() != null) {
            ClipData clip = data.getClipData();
            for (int i = 0; i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // The system picker does not hold the user to the limit, so any extra files are dropped
        // from the end of the list here, while the library's own gallery stops the user from
        // selecting more than maxSelectable.
        while (uris.size() > maxSelectable) {
            uris.remove(uris.size() - 1);
        }
        return uris;
    }

    public static List<String> obtainPathResult(Intent data) {
        List<String> result = new ArrayList<>();
        for (Uri uri : obtainResult(data)) {
            String path = toPath(uri);
            if (path != null) {
                result.add(path);
            }
        }
        return result;
    }

    /**
     * file: URIs give their path; content: URIs the media store's file, else a copy in the app's cache.
     */
    private static String toPath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (appContext == null) {
            return null;
        }
        try (Cursor cursor = appContext.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null && new File(cursor.getString(0)).exists()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
            // no such column: copy the content below
        }
        File file = new File(appContext.getCacheDir(), "matisse_" + System.currentTimeMillis() + "_" + uri.getLastPathSegment());
        try (InputStream in = appContext.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
