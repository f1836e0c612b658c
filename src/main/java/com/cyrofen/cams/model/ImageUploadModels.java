/*
 * Groups the two nested types that mirror a multi-image upload reply. MultipleImageRes wraps the
 * status and a list of ImageRes entries, one per image.
 */
package com.cyrofen.cams.model;

import java.util.List;

/**
 * 多图上传的结果：{code, msg, data:[{identity}]}
 */
public class ImageUploadModels {

    /**
     * UploadFileUtils.multipleUploadImage builds this from the reply text and hands it to its
     * listener.
     */
    public static class MultipleImageRes {
        private int code;
        private String msg;
        private List<ImageRes> data;

        public int getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }

        public List<ImageRes> getData() {
            return data;
        }
    }

    public static class ImageRes {
        private String identity;

        public String getIdentity() {
            return identity;
        }
    }
}
