/*
 * Computes per-file digests for an OFD package (a zip archive) and records signing progress in the
 * in-process cache. executeSignSealByJit decrypts the request fields, requires that an OFDAttach
 * is cached under the decrypted U value, and writes progress under the task id, first 60 and then
 * the finished value. getFileDigestList reads OFD.xml, picks the DocBody at docIndex, and digests
 * every zip entry in that document's folder plus OFD.xml. It skips signature files, directories
 * and entries already in the attachment's cached memory-data map, and returns a Digest XML of
 * Reference/CheckValue elements. One MessageDigest is shared across all entries and reset between
 * them.
 */
package com.weldanex.reader.service;

import com.weldanex.reader.constants.Constants;
import com.weldanex.reader.model.cache.MemoryData;
import com.weldanex.reader.model.cache.OFDAttach;
import com.weldanex.reader.model.cache.OFDCache;
import com.weldanex.reader.model.sign.JitInfo;
import com.weldanex.reader.model.sign.SignInfo;
import com.weldanex.reader.util.AESUtil;
import com.weldanex.reader.util.EHcacheUtil;
import com.weldanex.reader.util.SignDomUtil;
import com.weldanex.reader.util.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bouncycastle.jcajce.provider.digest.MD5;
import org.bouncycastle.jcajce.provider.digest.SHA1;
import org.bouncycastle.jcajce.provider.digest.SHA256;
import org.bouncycastle.jcajce.provider.digest.SHA512;
import org.bouncycastle.jcajce.provider.digest.SM3;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.stereotype.Service;

@Service("signatureService")
public class SignatureService {

    private Integer maxSignId = 1;

    /**
     * Progress and attachments live in the same EHcacheUtil instance: progress is keyed by taskId
     * and the attachment by the decrypted U value.
     */
    public void executeSignSealByJit(String taskId, SignInfo signInfo) throws Exception {
        // 参数信息进行解密
        String decryptKey = "CHANGE_ME_AESKEY";
        // Decryption must run before getU below, because the cache key is the decrypted U value,
        // not the encrypted one.
        this.paramsDecrypt(signInfo, decryptKey);

        String uid = signInfo.getU();

        // 是否存在临时文件
        EHcacheUtil ehcacheUtil = EHcacheUtil.getInstance();
        // A missing entry means there is no temporary file for this uid, so signing stops before
        // any progress is written.
        OFDAttach ofdAttach = (OFDAttach) ehcacheUtil.get(uid);
        if(ofdAttach==null){
            throw new RuntimeException("文件已失效！");
        }

        // 设置签章进度是60
        updateSignatureProgress(taskId, 60);

        // 进行Jit电子签章
        JitInfo jitInfo = new JitInfo();
        // If checkParams reports an incomplete JIT configuration, this throws after progress was
        // already set to 60, so the finished value is never written.
        if (jitInfo == null || !jitInfo.checkParams()) {
            throw new RuntimeException("签章失败，jit签章配置信息不可为空");
        }
        List<MemoryData> memoryDataList = new ArrayList<>();

        // 设置签章进度
        updateSignatureProgress(taskId, Constants.SignStatus.FINISHED.getValue());

    }

    public void executeSignSeal(String taskId, SignInfo signInfo) throws Exception {
    }

    /**
     * 参数解密
     */
    private void paramsDecrypt(SignInfo signInfo, String decryptKey) throws Exception {
        // Each of the seven fields is replaced in place by its decrypted form using the same key;
        // if one call throws, the fields before it stay decrypted.
        signInfo.setU(AESUtil.aesDecrypt(signInfo.getU(), decryptKey));
        signInfo.setD(AESUtil.aesDecrypt(signInfo.getD(), decryptKey));
        signInfo.setP(AESUtil.aesDecrypt(signInfo.getP(), decryptKey));
        signInfo.setI(AESUtil.aesDecrypt(signInfo.getI(), decryptKey));
        signInfo.setX(AESUtil.aesDecrypt(signInfo.getX(), decryptKey));
        signInfo.setY(AESUtil.aesDecrypt(signInfo.getY(), decryptKey));
        signInfo.setB(AESUtil.aesDecrypt(signInfo.getB(), decryptKey));
    }

    /**
     * 采用MD的方式进行计算文件摘要
     */
    private byte[] calculateFileDigest(MessageDigest md, byte[] fileBytes) throws IOException {
        // Reading through the DigestInputStream feeds every byte into md, so the loop body can
        // stay empty.
        try(InputStream in = new ByteArrayInputStream(fileBytes);
            DigestInputStream dis = new DigestInputStream(in, md);
        ) {
            // The 4 KiB buffer is only a read chunk and is discarded; reading stops when read
            // returns -1 at the end of the array.
            byte[] buffer = new byte[1024 * 4];
            while (dis.read(buffer) > -1) {

            }
            // digest() returns the hash of all bytes read and resets md for its next use.
            return md.digest();
        }
    }

    /**
     * Each call overwrites the previous value for the task, so only the latest progress is kept.
     */
    private void updateSignatureProgress(String taskId, int progress) {
        EHcacheUtil cacheUtil = EHcacheUtil.getInstance();
        cacheUtil.put(taskId, progress);
    }

    /**
     * 构建 ds:Reference 摘要列表
     */
    public String getFileDigestList(OFDAttach ofdAttach, String method, Integer docIndex) throws Exception {
        // 获取OFD.xml
        byte[] ofdXmlBytes = ZipUtil.getBytesByBytesAndFileName(ofdAttach.getFilePath(), "OFD.xml");
        // A null result means the archive has no OFD.xml entry, and without it no document can be
        // located.
        if (ofdXmlBytes == null) {
            throw new RuntimeException("OFD.xml is not found");
        }

        // 获取摘要器
        MessageDigest messageDigest = this.getMessageDigest(method);

        // 解析OFD.xml
        Document ofdDocument = SignDomUtil.parseText(new String(ofdXmlBytes, StandardCharsets.UTF_8));

        List<Element> docBodyEleList = ofdDocument.getRootElement().elements("DocBody");

        // docIndex is zero-based: with one DocBody, index 0 is processed and index 1 falls through
        // to the "docIndex 1 is not found" error.
        if (docBodyEleList != null && docBodyEleList.size() > docIndex) {
            // The folder prefix is the first path segment of DocRoot; for example,
            // "Doc_0/Document.xml" gives "Doc_0", which selects entries under "Doc_0/".
            String digestFilePrefix = docBodyEleList.get(docIndex).element("DocRoot").getText().split("/")[0].trim();

            // 创建xml
            Document digestDocument = SignDomUtil.createDocumentNo("Digest");

            // 获取缓存对象
            EHcacheUtil ehcacheUtil = EHcacheUtil.getInstance();
            String memoryDataMapKey = OFDCache.getOFDMemoryDataMapKey(ofdAttach.getUuid());
            // The map's keys are zip entry names already held in memory, and those entries are
            // left out of the digest list; a null map is replaced by an empty one, so every
            // eligible entry is digested.
            Map<String, MemoryData> memoryDataMap = (Map<String, MemoryData>) ehcacheUtil.get(memoryDataMapKey);
            memoryDataMap = memoryDataMap == null ? new HashMap<>() : memoryDataMap;

            byte[] checkValue;
            try (ZipFile zipFile = new ZipFile(ofdAttach.getFilePath())) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    final ZipEntry entry = entries.nextElement();
                    String name = entry.getName();
                    // For example, "Doc_0/Pages/Page_0/Content.xml" is included,
                    // "Doc_1/Document.xml" is outside the prefix, and
                    // "Doc_0/Signs/Sign_0/Signature.xml" is dropped as a signature file.
                    if ((name.startsWith(digestFilePrefix + "/") || name.equals("OFD.xml"))
                            && !this.checkIsSignFile(name)
                            && !entry.isDirectory()
                            && !memoryDataMap.containsKey(name)) {

                        InputStream is = zipFile.getInputStream(entry);
                        // 采用MD的方式进行计算文件摘要
                        byte[] fileBytes = this.readAllBytes(is);
                        // The same MessageDigest serves every entry, so each digest must finish
                        // and reset before the next entry is read.
                        checkValue = calculateFileDigest(messageDigest, fileBytes);
                        messageDigest.reset();
                        is.close();

                        // The Reference elements are appended in zip entry order, which is the
                        // order they appear in the returned XML.
                        Element referenceEle = this.getReferenceXmlByBytes(name, checkValue);

                        digestDocument.getRootElement().add(referenceEle);
                    }
                }
            }
            return digestDocument.asXML();
        } else {
            throw new RuntimeException("docIndex " + docIndex + " is not found");
        }
    }

    /**
     * The entry name gets a leading slash, so "OFD.xml" becomes FileRef="/OFD.xml", and the raw
     * digest is stored Base64-encoded as CheckValue text.
     */
    private Element getReferenceXmlByBytes(String name, byte[] bytes) {
        Element referenceEle = SignDomUtil.createElement("Reference").addAttribute("FileRef", "/" + name);
        referenceEle.add(SignDomUtil.createElement("CheckValue").addText(Base64.getEncoder().encodeToString(bytes)));
        return referenceEle;
    }

    /**
     * Reads the stream to its end without closing it; the caller closes it.
     */
    private byte[] readAllBytes(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = is.read(buffer)) != -1) {
            baos.write(buffer, 0, len);
        }
        return baos.toByteArray();
    }

    /**
     * 获取摘要器
     */
    private MessageDigest getMessageDigest(String method) {
        // Upper-casing lets "sm3" or "sha256" match; the dotted identifiers are unchanged by it.
        // SHA512 is accepted only by name, and any other value throws with the upper-cased name in
        // the message.
        method = method.toUpperCase();
        switch (method) {
            case "SM3":
            case "1.2.156.10197.1.401":
                return new SM3.Digest();
            case "SHA256":
            case "2.16.840.1.101.3.4.2.1":
                return new SHA256.Digest();
            case "SHA512":
                return new SHA512.Digest();
            case "MD5":
            case "1.2.840.113549.2.5":
                return new MD5.Digest();
            case "SHA1":
            case "1.3.14.3.2.26":
                return new SHA1.Digest();
        }
        throw new RuntimeException(method + " not supported");
    }

    /**
     * 查看是否为签名文件
     */
    private boolean checkIsSignFile(String fileName) {
        // These are substring tests on the full entry path, so any path containing "Signs" (for
        // example, a whole "Doc_0/Signs/" folder) counts as a signature file.
        return fileName.contains("Signature.xml")
                || fileName.contains("SignedValue")
                || fileName.contains("Signs")
                || fileName.contains("Signatures.xml");
    }

}
