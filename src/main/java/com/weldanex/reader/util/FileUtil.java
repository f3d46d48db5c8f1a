/*
 * Streams a file from disk into an HTTP response as a download.
 */
package com.weldanex.reader.util;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 文件下载工具
 */
public class FileUtil {

    /**
     * 以附件形式将文件写入响应
     */
    public static void downloadFile(HttpServletResponse response, String filePath) throws IOException {
        File file = new File(filePath);
        response.setContentType("application/octet-stream");
        // length() returns 0 for a missing file, and Files.copy below then throws
        // NoSuchFileException.
        response.setContentLengthLong(file.length());
        // URLEncoder encodes spaces as '+', so a b.ofd is sent as a+b.ofd.
        response.setHeader("Content-Disposition",
                "attachment;filename=" + URLEncoder.encode(file.getName(), StandardCharsets.UTF_8));
        OutputStream out = response.getOutputStream();
        Files.copy(file.toPath(), out);
        out.flush();
    }
}
