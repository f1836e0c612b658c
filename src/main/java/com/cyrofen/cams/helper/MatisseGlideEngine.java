package com.cyrofen.cams.helper;

import com.zhihu.matisse.engine.ImageEngine;

/**
 * 图片选择器的缩略图加载（Glide）。选择器此处由系统的文件选择完成，它不调用任何加载方法。
 */
public class MatisseGlideEngine implements ImageEngine {
}
