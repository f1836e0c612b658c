package com.ralnedex.sdk;

/**
 * ZGleWebView 中页面可用的 Java 接口对象（页面调用都经 jsbridge 进行，目前没有单独的接口对象）
 */
public class ZGleWebViewJSInterface {
}
