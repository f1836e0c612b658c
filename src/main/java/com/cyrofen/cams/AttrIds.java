package com.cyrofen.cams;

/**
 * 自定义控件的属性数组（res/values/attrs.xml）
 */
public class AttrIds {

    public static class Styleables {
        /**
         * 0 颜色，1 尖角方向，2 尖角偏移，3 圆角，4 阴影颜色，5 阴影宽度
         */
        public static final int[] BubbleLayout = R.styleable.BubbleLayout;
    }
}
