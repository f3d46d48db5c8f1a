/*
 * Reads and rewrites OFD packages, which are zip files. Both write methods gather entry names and
 * bytes into a map and pass it to rewrite. rewrite copies the package into a temporary file in the
 * same directory, swaps in the new entries, then moves that file over the original.
 */
package com.weldanex.reader.util;

import com.weldanex.reader.model.cache.MemoryData;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * OFD 包（zip）读写
 */
public class ZipUtil {

    /**
     * 读取包内条目内容，条目不存在时返回 null
     */
    public static byte[] getBytesByBytesAndFileName(String zipPath, String entryName) throws IOException {
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            ZipEntry entry = zipFile.getEntry(entryName);
            // A missing entry returns null, while a missing package throws IOException.
            if (entry == null) {
                return null;
            }
            try (InputStream in = zipFile.getInputStream(entry)) {
                return in.readAllBytes();
            }
        }
    }

    /**
     * 以文件内容新增或替换包内条目
     */
    public static void putFileToOFD(String ofdPath, String entryName, String filePath) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        entries.put(entryName, Files.readAllBytes(Paths.get(filePath)));
        rewrite(ofdPath, entries);
    }

    /**
     * 将内存中的修改部件写入包内
     */
    public static void putMemoryDataToOFDFile(String ofdPath, Map<String, MemoryData> memoryDataMap) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        // Map keys are entry paths inside the package; the TEXT or BYTE tag is not used here.
        memoryDataMap.forEach((name, memoryData) -> entries.put(name, memoryData.getData()));
        rewrite(ofdPath, entries);
    }

    /**
     * 重写包：同名条目被替换，其余条目原样保留，新条目追加在后
     */
    private static void rewrite(String ofdPath, Map<String, byte[]> entries) throws IOException {
        Path source = Paths.get(ofdPath);
        // Created in the package's own directory, so the final move replaces the file in place.
        Path target = Files.createTempFile(source.toAbsolutePath().getParent(), "ofd", ".tmp");
        try (ZipFile zipFile = new ZipFile(source.toFile());
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(target))) {
            Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry entry = zipEntries.nextElement();
                // Entries that will be replaced are skipped here, so each name is written only
                // once, in the loop below.
                if (entries.containsKey(entry.getName())) {
                    continue;
                }
                // A new ZipEntry carries only the name, so the original timestamps, comments and
                // extra fields are not kept.
                out.putNextEntry(new ZipEntry(entry.getName()));
                try (InputStream in = zipFile.getInputStream(entry)) {
                    in.transferTo(out);
                }
                out.closeEntry();
            }
            // HashMap iteration order sets the order of the added entries.
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
                out.closeEntry();
            }
        }
        // Runs only after both zip streams are closed. If an exception occurs earlier, the
        // original package is left untouched.
        Files.move(target, source, StandardCopyOption.REPLACE_EXISTING);
    }
}
