// Stand-in for Matisse (com.zhihu.matisse, not served here): where a captured photo would be stored.
package com.zhihu.matisse.internal.entity;

public class CaptureStrategy {
    /**
     * The stand-in picker (the system's content picker) takes no photos, so nothing here is kept.
     */
    public CaptureStrategy(boolean isPublic, String authority) {
    }
}
