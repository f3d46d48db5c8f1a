/*
 * Holds shared constants: the product and signing-status enums, a temporary folder under the
 * working directory, and string prefixes for the cache keys used for shading (covering) content in
 * viewed documents.
 */
package com.weldanex.reader.constants;

/**
 * constants
 */
public class Constants {

    public enum ProductType {
        PC, MOBI
    }

    public enum SignStatus {
        /**
         * The numeric codes are INIT 0, ERROR -1 and FINISHED 100.
         */
        INIT(0), ERROR(-1), FINISHED(100);
        private Integer value;

        SignStatus(Integer value) {
            this.value = value;
        }

        public Integer getValue() {
            return this.value;
        }

        /**
         * Each enum constant is a single shared instance, so a value set here is seen by every
         * later caller of getValue.
         */
        public void setValue(Integer value) {
            this.value = value;
        }
    }

    public static final String FK = "YHTECH_FK";
    public static final String K = "YOUR_16_BYTE_KEY";

    public static final String SHADE_PUBLIC_RES_XML = "YH-ShadePublicRes.xml";

    // 临时文件夹
    public static final String OFD_TEMP_PATH = System.getProperty("user.dir") + "/OFD_TEMP_PATH/";

    // 浏览文件缓存替换文件集合缓存 key 前缀
    public static final String SHADE_DOC = "SHADE_DOC_";

    // 浏览文件缓存替换文件集合缓存 key 前缀
    public static final String SHADE_PAGES = "SHADE_PAGES_";

    // 浏览文件缓存替换文件集合缓存 key 前缀
    public static final String SHADE_KEYWORDS = "SHADE_KEYWORDS_";

    // 浏览文件缓存替换遮盖信息 key 前缀
    public static final String SHADE_AREA = "SHADE_AREA_";

    // 浏览当前字体最大文件ID
    public static final String SHADE_FONT_MAX_ID = "SHADE_FONT_MAX_ID_";

    // 浏览当前图片最大文件ID
    public static final String SHADE_IMAGE_MAX_ID = "SHADE_IMAGE_MAX_ID_";

    /**
     * This is a cache key prefix like those above, here for the public resource path.
     */
    public static final String SHADE_PUBLIC_RES_PATH = "SHADE_PUBLIC_RES_PATH_";
}
