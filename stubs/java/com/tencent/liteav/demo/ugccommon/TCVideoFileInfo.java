// Stand-in for the Tencent UGC demo's TCVideoFileInfo (LiteAV demo module, not served here): the record of one video file.
package com.tencent.liteav.demo.ugccommon;

import java.io.Serializable;

public class TCVideoFileInfo implements Serializable {
    private String fileId;
    private String filePath;
    private String fileName;
    private String thumbPath;
    // 毫秒
    private long duration;

    public TCVideoFileInfo() {
    }

    public TCVideoFileInfo(String fileId, String filePath, String fileName, String thumbPath, int duration) {
        this.fileId = fileId;
        this.filePath = filePath;
        this.fileName = fileName;
        this.thumbPath = thumbPath;
        this.duration = duration;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    /**
     * The kind of file (0 = a video) is not needed here.
     */
    public void setFileType(int fileType) {
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
