// Stand-in for Matisse (com.zhihu.matisse, not served here): the thumbnail loader a picker is given. The stand-in
// picker (the system's content picker) draws its own thumbnails, so no member of it is called.
package com.zhihu.matisse.engine;

/**
 * This interface is empty, unlike the library's ImageEngine, which declares the image-loading
 * methods.
 */
public interface ImageEngine {
}
