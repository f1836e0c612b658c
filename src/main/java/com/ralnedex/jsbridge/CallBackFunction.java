/*
 * Defines the reply channel a handler uses to return one result string to the page.
 */
package com.ralnedex.jsbridge;

/**
 * 把处理结果交回页面中调用者的回调
 */
public interface CallBackFunction {
    void onCallBack(String data);
}
