/*
 * Implements Serializable so it can be placed in an Intent or Bundle. Its three fields are public
 * and set directly.
 */
package com.cyrofen.cams.model.video;

import java.io.Serializable;

/**
 * 要播放的视频：已上传的视频给 fileid，本机的视频给 playurl
 */
public class TCVideoInfo implements Serializable {
    public String fileid;
    public String playurl;
    public int review_status;
}
