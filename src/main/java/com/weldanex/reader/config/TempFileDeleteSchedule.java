/*
 * Cleans the OFD temporary folder. The folder is removed once when the bean is initialised. After
 * that, every ten minutes, each entry whose name has no file-ID key in the Ehcache cache is
 * deleted recursively. The entry name serves as the file ID, so a temporary entry stays on disk
 * only while its cache key exists.
 */
package com.weldanex.reader.config;

import com.weldanex.reader.constants.Constants;
import com.weldanex.reader.model.cache.OFDCache;
import com.weldanex.reader.util.EHcacheUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component("tempFileDeleteSchedule")
public class TempFileDeleteSchedule implements InitializingBean {
    private static final long TIME_OUT = 10 * 60 * 1000L;

    /**
     * The cron expression fires at second zero of every tenth minute.
     */
    @Scheduled(cron = "0 0/10 * * * ?")
    public void tempFileDeleteSchedule() {
        File tempFileDir = new File(Constants.OFD_TEMP_PATH);
        if (!tempFileDir.exists() || !tempFileDir.isDirectory()) {
            //不处理
        } else {
            for (File tempFile : tempFileDir.listFiles()) {
                // This takes the text after the last separator of the absolute path, which is the
                // entry's own name. For example, .../OFD_TEMP_PATH/abc yields abc.
                String fileID = tempFile.getAbsolutePath().substring(tempFile.getAbsolutePath().lastIndexOf(File.separator) + 1);
                EHcacheUtil eHcacheUtil = EHcacheUtil.getInstance();
                if (null == eHcacheUtil.get(OFDCache.getOFDFileIDKey(fileID))) {
                    try {
                        // A failed delete is printed, and the loop moves on to the next entry.
                        deleteFiles(tempFile);
                    } catch (Exception e) {
                        System.out.println("文件【" + tempFile.getName() + "】删除异常");
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void deleteFiles(File file) throws Exception {
        if (file.exists() && file.isDirectory()) {
            // Children are removed first because a directory must be empty before
            // Files.deleteIfExists can remove it.
            for (File deleteFile : file.listFiles()) {
                deleteFiles(deleteFile);
            }
        }
        Files.deleteIfExists(Paths.get(file.getAbsolutePath()));
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // This also deletes the root folder itself. If the folder is missing, exists() is false
        // and deleteIfExists does nothing.
        deleteFiles(new File(Constants.OFD_TEMP_PATH));
    }

}
