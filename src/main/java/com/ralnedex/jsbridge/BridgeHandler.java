/*
 * Defines the contract for a named Java handler that the page calls through the bridge.
 */
package com.ralnedex.jsbridge;

/**
 * 页面按名称调用的 Java 处理器；data 为页面传来的字符串（通常是 JSON）
 */
public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
