/*
 * Exposes one public, non-final static string field that any code can read or reassign.
 */
package com.weldanex.reader.util;

/**
 * 系统固定工具类
 */
public class SystemUtil {
    public static String c = "EXAMPLE_FK";
}
