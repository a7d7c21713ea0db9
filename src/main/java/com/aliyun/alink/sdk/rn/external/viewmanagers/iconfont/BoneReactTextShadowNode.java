package com.aliyun.alink.sdk.rn.external.viewmanagers.iconfont;

/**
 * Keeps the font family name of the icon font that text nodes use for icons.
 */
public class BoneReactTextShadowNode {
    /**
     * Shared by the whole process and not synchronized; null until setFontFamilyForIconFont is
     * called.
     */
    static String fontFamilyForIconFont;

    public static void setFontFamilyForIconFont(String fontFamily) {
        fontFamilyForIconFont = fontFamily;
    }

    public static String getFontFamilyForIconFont() {
        return fontFamilyForIconFont;
    }
}
