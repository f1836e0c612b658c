// Stand-in for the Tencent UGC SDK's TXVideoInfoReader (not served here): reads a video file's real length from its
// MP4/QuickTime header (moov/mvhd) and takes a cover frame through the platform's MediaMetadataRetriever.
package com.tencent.ugc;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class TXVideoInfoReader {
    private static TXVideoInfoReader instance;

    public static synchronized TXVideoInfoReader getInstance() {
        if (instance == null) {
            instance = new TXVideoInfoReader();
        }
        return instance;
    }

    /**
     * The file's length in ms (0 when the header can't be read) and a cover picture; null when the file does not exist.
     */
    public TXVideoEditConstants.TXVideoInfo getVideoFileInfo(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        TXVideoEditConstants.TXVideoInfo info = new TXVideoEditConstants.TXVideoInfo();
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            info.duration = readDuration(file, 0, file.length(), 0);
        } catch (IOException e) {
            info.duration = 0;
        }
        info.coverImage = readCover(path);
        return info;
    }

    /**
     * Walks the boxes in [start, end): descends into moov and returns mvhd's duration / timescale in ms.
     */
    private static long readDuration(RandomAccessFile file, long start, long end, int depth) throws IOException {
        long pos = start;
        while (pos + 8 <= end) {
            file.seek(pos);
            long size = file.readInt() & 0xFFFFFFFFL;
            byte[] type = new byte[4];
            file.readFully(type);
            String name = new String(type, "ISO-8859-1");
            long header = 8;
            if (size == 1) {
                size = file.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header) {
                return 0;
            }
            if (name.equals("moov") && depth == 0) {
                return readDuration(file, pos + header, pos + size, 1);
            }
            if (name.equals("mvhd") && depth == 1) {
                int version = file.readUnsignedByte();
                file.skipBytes(3);
                long timescale;
                long duration;
                if (version == 1) {
                    file.skipBytes(16);
                    timescale = file.readInt() & 0xFFFFFFFFL;
                    duration = file.readLong();
                } else {
                    file.skipBytes(8);
                    timescale = file.readInt() & 0xFFFFFFFFL;
                    duration = file.readInt() & 0xFFFFFFFFL;
                }
                return timescale == 0 ? 0 : duration * 1000 / timescale;
            }
            pos += size;
        }
        return 0;
    }

    /**
     * The first frame, or a plain grey picture when the platform can't decode one.
     */
    private static Bitmap readCover(String path) {
        Bitmap frame = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            frame = retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            frame = null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        if (frame == null) {
            frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.DKGRAY);
        }
        return frame;
    }
}
