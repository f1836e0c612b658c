/*
 * Reads the server base address from the string resource once, in the constructor, and exposes it
 * with a fixed gid and two fixed video flags. There are no setters, so nothing changes these
 * values afterwards.
 */
package com.cyrofen.cams;

import android.content.Context;

/**
 * 服务器配置：服务器地址取自资源设置 server_url
 */
public class ServerConfig {

    private String server;
    private String gid = "cams";
    private boolean videoEnable = true;
    // 本机没有腾讯视频 SDK
    private boolean videoSdkValid = false;

    public ServerConfig(Context context) {
        server = context.getString(R.string.server_url);
    }

    /**
     * 服务器基础地址，接口路径以 "/" 开头
     */
    public String getServer() {
        return server;
    }

    public String getGid() {
        return gid;
    }

    public boolean isVideoEnable() {
        return videoEnable;
    }

    public boolean isVideoSdkValid() {
        return videoSdkValid;
    }
}
