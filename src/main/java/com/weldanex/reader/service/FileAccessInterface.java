/*
 * Declares the file-access callbacks a reader uses, keyed by a file name and cookie. They open
 * content as a stream or path, return a document ID, approve reads and saves, filter page
 * permissions and supply shade lists.
 */
package com.weldanex.reader.service;

import com.weldanex.reader.constants.FileType;
import com.weldanex.reader.model.shade.Shade;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

public interface FileAccessInterface {
    public FileType getFileType(String fileFullName, String cookie);

    public InputStream openFileStream(String fileFullName, String cookie);

    public String openFilePath(String fileFullName, String cookie);

    public String getFileID(String fileFullName, String cookie);

    @Deprecated
    public String getSecureCode();

    public boolean onReadFile(String filePartName, String fileFullName, String cookie);

    /**
     * Takes the requested page indexes for one document and returns the list an implementation
     * permits.
     */
    public List<Integer> getPermissionList(String fileFullName, List<Integer> pageIndexList, int docIndex);

    public List<Shade> getShadeList(String fileFullName, Set<String> tagNameList, int docIndex);

    public boolean onSaveFile(String filePartName, String fileFullName, String cookie);

    public void saveFile(InputStream fileInputStream, String fileFullName, boolean isSign);

    public List<Shade> getShadeAreaList(String cacheFileName, Integer docIndex);

    public List<Shade> getShadeKeyWordList(String cacheFileName, Integer docIndex);

}
