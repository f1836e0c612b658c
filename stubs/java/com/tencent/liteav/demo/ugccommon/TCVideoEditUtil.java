// Stand-in for the Tencent UGC demo's TCVideoEditUtil (LiteAV demo module, not served here): the damaged-file check and
// error dialog MyPlaceAssessPostActivity calls, plus the file copy the recorder and trimmer stand-ins share.
package com.tencent.liteav.demo.ugccommon;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TCVideoEditUtil {

    /**
     * A file whose length could not be read (0 ms) counts as damaged.
     */
    public static boolean isVideoDamaged(TCVideoFileInfo info) {
        return info.getDuration() <= 0;
    }

    public static void showErrorDialog(Context context, String msg) {
        new AlertDialog.Builder(context)
                .setTitle("错误")
                .setMessage(msg)
                .setPositiveButton("知道了", null)
                .show();
    }

    /**
     * Copies the video handed back by another app into the app's own folder; returns its path, or null.
     */
    public static String copyToAppFile(Context context, Uri uri, String prefix) {
        File dir = new File(appDir(context), "TXUGC");
        dir.mkdirs();
        File file = new File(dir, prefix + "_" + System.currentTimeMillis() + ".mp4");
        try (InputStream in = "file".equals(uri.getScheme())
                ? new FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Writes the cover next to the video (same name, .jpg); returns its path, or null.
     */
    public static String saveCover(Bitmap cover, String videoPath) {
        File file = new File(videoPath.replaceAll("\\.[^./]*$", "") + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            cover.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return null;
        }
        return file.getAbsolutePath();
    }

    private static File appDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }
}
