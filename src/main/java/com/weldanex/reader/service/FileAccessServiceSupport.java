/*
 * Serves an OFD viewer by decrypting AES-wrapped parameters and reading or writing a temporary
 * copy of the requested package, re-encrypting most results. openFile must come first: it copies
 * the source into a directory named by a random uid and caches an OFDAttach, the DocRoot index map
 * and the opened name under that uid, which later calls require. Reading a Document.xml applies
 * host page permissions and caches mask rules, a font and a MaxUnitID counter that later page
 * reads use to mask text and areas. writeFile stages edits in a per-uid memory map that saveFile
 * and downloadRealFile merge through handleOFDAttach, child packages first.
 */
package com.weldanex.reader.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.reader.constants.Constants;
import com.weldanex.reader.constants.FileType;
import com.weldanex.reader.model.cache.MemoryData;
import com.weldanex.reader.model.cache.OFDAttach;
import com.weldanex.reader.model.cache.OFDCache;
import com.weldanex.reader.model.shade.Shade;
import com.weldanex.reader.model.shade.ShadeMode;
import com.weldanex.reader.model.sign.OESInfo;
import com.weldanex.reader.model.sign.SealInfo;
import com.weldanex.reader.model.sign.SignInfo;
import com.weldanex.reader.util.AESUtil;
import com.weldanex.reader.util.EHcacheUtil;
import com.weldanex.reader.util.FileUtil;
import com.weldanex.reader.util.SignDomUtil;
import com.weldanex.reader.util.UidUtil;
import com.weldanex.reader.util.XMLResult;
import com.weldanex.reader.util.ZipUtil;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.tomcat.util.http.fileupload.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * OFD文件处理逻辑
 *
 **/
@Service("fileAccessServiceSupport")
public class FileAccessServiceSupport {

    /**
     * Host integration that decides where a file comes from, authorizes reads and saves, and
     * supplies page permissions and shade rules; almost every public method throws at once when it
     * is null.
     */
    @Autowired
    private FileAccessInterface fileAccessInterface;

    /**
     * Optional bean: with required = false, Spring leaves this null instead of failing startup
     * when no matching bean exists.
     */
    @Autowired(required = false)
    private PermFileAccessInterfaceImpl permFileAccessInterface;

    /**
     * Pool that runs signing in the background, so signSeal and signSealByJit can hand back a task
     * id before signing finishes.
     */
    @Resource(name = "asyncServiceExecutor")
    private ThreadPoolTaskExecutor executor;

    /**
     * Computes digest lists and performs the seal signing submitted to the executor; progress is
     * reported through the cached task key.
     */
    @Resource(name = "signatureService")
    private SignatureService signatureService;

    private static final Logger logger = LoggerFactory.getLogger(FileAccessServiceSupport.class);

    /** 阅读协议密钥（16 字符），由配置 reader.aes-key 给出 */
    @Value("${reader.aes-key}")
    private String AES_KEY;

    /**
     * Compared case-insensitively with the decrypted file name; a match makes getTempFilePath copy
     * the bundled static/ resource instead of asking the host for a stream or path.
     */
    private final String OFD_DEMO = "sc-reader_demo.ofd";

    /**
     * Prefix of the substitute BaseLoc given to pages the host does not permit, for example
     * "/OFD_PERMISSION_0" for document 0; readFile recognizes any requested name containing it and
     * answers with placeholder page XML.
     */
    private final String OFD_PERMISSION = "OFD_PERMISSION_";

    /**
     * Base64 image data that readFile decodes with UidUtil.base64ToImage and caches as the
     * Res/Img_lock.png part referenced by the MultiMedia entry in the injected public resource.
     */
    private static final String LOCK_BASE64_IMAGE = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mN88P/BfwAJhAPk2iMa1AAAAABJRU5ErkJggg==";

    /**
     * 解析文件处理。
     *
     * @param fileName  文件名称
     * @param cookieStr Cookie
     * @return XMLResult
     * @throws Exception e
     */
    public XMLResult openFile(String fileName, String cookieStr) throws Exception {
        // Opens a session and returns its uid encrypted; the uid is the key every other operation
        // uses to find this package's cached state.
        EHcacheUtil ehcacheUtil = EHcacheUtil.getInstance();
        XMLResult result = new XMLResult();
        if (fileAccessInterface != null) {
            // The file name must decrypt and be non-blank; a decryption exception here propagates
            // to the caller, unlike the cookie, which keeps its raw value when decryption fails.
            fileName = AESUtil.aesDecrypt(fileName, AES_KEY);
            // cookieStr 可能为明文也可能为密文
            try {
                cookieStr = AESUtil.aesDecrypt(cookieStr, AES_KEY);
            } catch (Exception ignored) {

            }
            if (StringUtils.isBlank(fileName)) {
                throw new RuntimeException("文件名解密失败！");
            }
            // File names and uids share one cache key space: if the decrypted name is already a
            // key holding an OFDAttach, that string is encrypted back as the uid and the existing
            // session is reused without copying anything.
            OFDAttach ofdAttach = (OFDAttach) ehcacheUtil.get(fileName);
            if (ofdAttach != null) {
                // 已存在缓存，直接返回
                result.setText(AESUtil.aesEncrypt(fileName, AES_KEY));
                // The reported length is the plaintext's byte count in the platform default
                // charset, taken before encryption.
                result.setFileLength(String.valueOf(fileName.getBytes().length));
                return result;
            }
            // A dash-free UUID of 32 hex characters names both the temp directory and the file
            // inside it, for example <temp>/ab12…/ab12….ofd; getRootFileUUID and updateFileCache
            // later recover the id from that directory name.
            String uid = UUID.randomUUID().toString().replaceAll("-", "");
            String tempFilePath = Constants.OFD_TEMP_PATH + uid + "/" + uid + ".ofd";
            // The host decides whether the source arrives as a stream or a file path and may
            // supply a stable file ID for deduplicating copies.
            FileType fileType = fileAccessInterface.getFileType(fileName, cookieStr);
            String fileID = fileAccessInterface.getFileID(fileName, cookieStr);
            if (fileID != null) {
                // With a host file ID, a temp path recorded for that ID is reused while the file
                // still exists on disk, so reopening the same document skips the copy; otherwise a
                // fresh copy is made and its path recorded under the ID key.
                String filePath = (String) ehcacheUtil.get(OFDCache.getOFDFileIDKey(fileID));
                if (StringUtils.isNotBlank(filePath) && Files.exists(Paths.get(filePath))) {
                    tempFilePath = filePath;
                } else {
                    tempFilePath = getTempFilePath(fileName, cookieStr, uid, tempFilePath, fileType);
                    ehcacheUtil.put(OFDCache.getOFDFileIDKey(fileID), tempFilePath);
                }
            } else {
                // Without a file ID every open copies the source again into this uid's own
                // directory.
                tempFilePath = getTempFilePath(fileName, cookieStr, uid, tempFilePath, fileType);
            }

            // Maps each document root entry name to its DocBody position, which readFile later
            // treats as the document index.
            Map<String, Integer> docRootMap = new HashMap<>();
            // OFD.xml is the package entry file; when it is missing or empty no index map is
            // cached, and readFile then never enters its permission and masking setup.
            byte[] bytes = ZipUtil.getBytesByBytesAndFileName(tempFilePath, "OFD.xml");
            if (bytes != null && bytes.length > 0) {
                // Decodes with the platform default charset; SignDomUtil.parseText turns the text
                // into a dom4j tree.
                Document document = SignDomUtil.parseText(new String(bytes));
                List<Element> docBodyList = document.getRootElement().elements("DocBody");
                for (int i = 0; i < docBodyList.size(); i++) {
                    Element docRoot = docBodyList.get(i).element("DocRoot");
                    // Example: DocRoot "/Doc_0/Document.xml" becomes "Doc_0/Document.xml", the
                    // entry name the viewer later requests, and is mapped to index 0.
                    String documentXMLPath = docRoot.getStringValue();
                    // 兼容以 '/' 开头的路径
                    documentXMLPath = documentXMLPath.replace("/Doc_","Doc_");
                    docRootMap.put(documentXMLPath, i);
                }
                // Cached under the permission key; readFile uses it to recognize Document.xml
                // requests, and buildShadePagesFromDocument walks it to rebuild page mappings.
                ehcacheUtil.put(OFDCache.getOFDPermissionKey(uid), docRootMap);
            }
            // A session without a parent ID and with an empty child set is a root for
            // getRootFileUUID, handleOFDAttach and closeFile.
            ehcacheUtil.put(uid, new OFDAttach(uid, fileName, tempFilePath, null, new HashSet<>()));
            // This stored name, not the per-request file name, is what later host callbacks
            // receive as the opened document's identity.
            ehcacheUtil.put(OFDCache.getOFDFileNameKey(uid),fileName);
            result.setText(AESUtil.aesEncrypt(uid, AES_KEY));
            result.setFileLength(String.valueOf(uid.getBytes().length));
            return result;
        } else {
            throw new RuntimeException("必须实现[" + "FileAccessInterface" + "]接口");
        }
    }

    /**
     * Copies the source into tempFilePath and returns it; the demo name takes precedence over
     * fileType, INPUT_STREAM asks the host for a stream, FILE_PATH opens the path the host
     * returns, and any other type, including null, throws IOException.
     */
    private String getTempFilePath(String fileName, String cookieStr, String uid, String tempFilePath, FileType fileType) throws IOException {
        InputStream fileInputStream = null;
        FileOutputStream tempFileOutputStream = null;
        try {
            if (OFD_DEMO.equalsIgnoreCase(fileName)) {
                fileInputStream = new ClassPathResource("static/" + OFD_DEMO).getInputStream();
            } else if (FileType.INPUT_STREAM.equals(fileType)) {
                fileInputStream = fileAccessInterface.openFileStream(fileName, cookieStr);
            } else if (FileType.FILE_PATH.equals(fileType)) {
                fileInputStream = new FileInputStream(fileAccessInterface.openFilePath(fileName, cookieStr));
            } else {
                throw new IOException("未指定文件来源类型，获取文件失败！");
            }
            // A host that returns a null stream is reported as a failed fetch rather than a
            // NullPointerException during copying.
            if (fileInputStream == null) {
                throw new IOException("获取文件流失败！");
            }
            // Creates the uid directory first; tempFilePath must lie inside it because only this
            // directory is created.
            Files.createDirectories(Paths.get(Constants.OFD_TEMP_PATH + uid));
            tempFileOutputStream = new FileOutputStream(new File(tempFilePath));
            // Copies in 512 KiB chunks until read returns -1; the finally block closes the output
            // before the input even when copying fails.
            byte[] buf = new byte[512 * 1024];
            int l;
            while ((l = fileInputStream.read(buf)) != -1) {
                tempFileOutputStream.write(buf, 0, l);
                tempFileOutputStream.flush();
            }
        } finally {
            if (tempFileOutputStream != null) {
                tempFileOutputStream.close();
            }
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        }
        return tempFilePath;
    }

    /**
     * 读取文件内容
     *
     * @param uid         uid
     * @param fileName    fileName
     * @param cookie      cookie
     * @param origin        origin 是否需要获取原始文件 '1'为需要
     * @return XMLResult
     * @throws Exception e
     */
    public XMLResult readFile(String uid, String fileName, String cookie, String origin) throws Exception {
        XMLResult result = new XMLResult();
        // Reads one package part for the viewer: permission and mask setup happens when the part
        // is a document root, placeholders answer denied pages, and page parts pass through the
        // masking stages before encryption.
        if (fileAccessInterface != null) {
            // fileName, uid and origin must all be encrypted; origin "1" asks for the part without
            // permission placeholders or masking.
            fileName = AESUtil.aesDecrypt(fileName, AES_KEY);
            uid = AESUtil.aesDecrypt(uid, AES_KEY);
            origin = AESUtil.aesDecrypt(origin, AES_KEY);
            // cookie 可能为明文也可能为密文
            try {
                cookie = AESUtil.aesDecrypt(cookie, AES_KEY);
            } catch (Exception ignored) {

            }
            if (StringUtils.isBlank(fileName)) {
                throw new RuntimeException("文件名解密失败！");
            }
            if (StringUtils.isBlank(uid)) {
                throw new RuntimeException("uid解密失败！");
            }
            EHcacheUtil ehcacheUtil = EHcacheUtil.getInstance();
            // The uid must come from openFile; an unknown uid or one whose cache entry is gone
            // fails with the file-expired error.
            OFDAttach ofdAttach = (OFDAttach) ehcacheUtil.get(uid);
            if (ofdAttach == null) {
                throw new RuntimeException("文件已失效！");
            }
            // 根据uid获取openFile()方法中存入缓存的文件名
            String cacheFileName = (String) ehcacheUtil.get(OFDCache.getOFDFileNameKey(uid));
            // The host sees the requested part name, the name stored at open time and the cookie;
            // false aborts before any content is read.
            boolean isRead = fileAccessInterface.onReadFile(fileName, cacheFileName, cookie);
            if (!isRead) {
                throw new RuntimeException("权限校验未通过！");
            }
            byte[] fileInfo = null;
            // The index map holds only DocRoot entry names, so this branch runs only for requests
            // such as Doc_0/Document.xml; page, resource and placeholder requests skip it.
            Map<String, Integer> docRoot = (Map<String, Integer>) ehcacheUtil.get(OFDCache.getOFDPermissionKey(uid));
            if (docRoot != null && docRoot.get(fileName) != null) {
                // 在openFile()中，已缓存Doc_n对应的索引，这里直接读取Doc_n的内容
                Integer docIndex = docRoot.get(fileName);
                // The document root is read from the temporary package, and if it has no Pages
                // element fileInfo stays null and the cache and package lookups below supply the
                // content instead.
                byte[] documentXMLBytes = ZipUtil.getBytesByBytesAndFileName(ofdAttach.getFilePath(), fileName);
                Document documentDom = SignDomUtil.parseText(new String(documentXMLBytes));
                // 是否包含Pages标签
                if (documentDom.getRootElement().element("Pages") != null) {

                    // One page map is shared by all documents of the session, so each Document.xml
                    // read merges its pages into the existing map.
                    Map<String, String> pagePathMap = (Map<String, String>) ehcacheUtil.get(OFDCache.getShadePagesKey(uid));
                    if (pagePathMap == null) {
                        pagePathMap = new HashMap<>();
                    }
                    List<Integer> pageIndexList = new ArrayList<>();
                    List<Element> pageList = documentDom.getRootElement()
                            .element("Pages").elements("Page");
                    // 记录页面索引及页面路径映射
                    for (int i = 0; i < pageList.size(); i++) {
                        pageIndexList.add(i);
                        // BaseLoc is resolved against the Document.xml folder: fileName
                        // Doc_0/Document.xml with BaseLoc Pages/Page_0/Content.xml gives key
                        // Doc_0/Pages/Page_0/Content.xml and value "0_0" for document 0, page 0.
                        String pagePath = getXmlFileAbsPath(fileName, pageList.get(i).attributeValue("BaseLoc"));
                        // shadePages 结构 key:页面路径.xml，value:文档索引_文档页面索引
                        pagePathMap.put(pagePath, docIndex + "_" + i);
                    }
                    // Stored before permission handling so the masking stages can map later page
                    // requests to their document and page even when the host returns no permission
                    // list.
                    ehcacheUtil.put(OFDCache.getShadePagesKey(uid), pagePathMap);
                    // The host receives zero-based page indexes and the document index and returns
                    // the permitted indexes; null skips every permission and shade step below for
                    // this document.
                    List<Integer> permissionList = fileAccessInterface.getPermissionList(cacheFileName, pageIndexList, docIndex);
                    // CommonData/MaxUnitID must exist and be numeric; the injected image, font and
                    // mask objects take IDs counted up from it so they do not collide with the
                    // document's own unit IDs.
                    if (null != permissionList) {
                        // 在CommonData 新增一个 PublicRes ,把MaxUnitID的值 进行累加+1
                        AtomicInteger maxUnitID = new AtomicInteger(
                                Integer.parseInt(documentDom.getRootElement()
                                        .element("CommonData").element("MaxUnitID").getText()
                                )
                        );
                        logger.info("[遮掩-初始化] MaxUnitID初始值: uid={}, docIndex={}, maxUnitID={}", uid, docIndex, maxUnitID.get());
                        // Resolved like page paths, relative to the Document.xml folder, and used
                        // as the cache key suffix under which the generated resource is served.
                        String shadePublicResXmlPath = getXmlFileAbsPath(fileName, Constants.SHADE_PUBLIC_RES_XML);
                        // The PublicRes reference added to CommonData makes the viewer request the
                        // resource file that this method builds and caches below.
                        Element shadePublicResXmlEle = SignDomUtil.createElement(
                                "PublicRes",
                                Constants.SHADE_PUBLIC_RES_XML
                        );
                        documentDom.getRootElement().element("CommonData").add(shadePublicResXmlEle);
                        // 先创建 YH-ShadePublicRes.xml 文档的Document对象
                        Document shadePublicResDoc = SignDomUtil.createDocument("Res");
                        Element shadePublicResRootEle = shadePublicResDoc.getRootElement();
                        shadePublicResRootEle.addAttribute("BaseLoc", "Res");
                        // 设置不能显示的页面设置 Permission和BaseLoc 属性
                        for (int i = 0; i < pageList.size(); i++) {
                            // Pages missing from the permission list are marked and redirected:
                            // with permissionList [0, 2] in a three-page document 0, page 1 gets
                            // Permission="false" and BaseLoc "/OFD_PERMISSION_0".
                            if (!permissionList.contains(i)) {
                                Element page = pageList.get(i);
                                page.addAttribute("Permission", "false");
                                page.addAttribute("BaseLoc", "/" + OFD_PERMISSION + docIndex);
                            }
                        }
                        // 设置 YH-ShadePublicRes.xml 文档的 MultiMedia标签
                        Element multiMediasEle = SignDomUtil.createElement("MultiMedias");
                        Map<String, String> multiMediaAttrMap = new HashMap<>();
                        // The first ID after MaxUnitID: with MaxUnitID 120 the image gets 121,
                        // which is cached below and later passed to the placeholder page builder.
                        multiMediaAttrMap.put("ID","" + maxUnitID.incrementAndGet());
                        multiMediaAttrMap.put("Format","png");
                        multiMediaAttrMap.put("Type","Image");
                        Element multiMediaEle = SignDomUtil.createElement("MultiMedia", multiMediaAttrMap);
                        multiMediaEle.add(SignDomUtil.createElement("MediaFile","Img_lock.png"));
                        multiMediasEle.add(multiMediaEle);
                        shadePublicResRootEle.add(multiMediasEle);
                        //设置YH-ShadePublicRes.xml 锁图片
                        String shadeLockPngPath = getXmlFileAbsPath(fileName, "Res/Img_lock.png");
                        // The image ID is cached per uid and document so placeholder requests for
                        // that document can reference the same MultiMedia.
                        ehcacheUtil.put(OFDCache.getShadeImageMaxIDKey(uid,docIndex),multiMediaAttrMap.get("ID"));
                        // Cached under uid plus entry path, the same key form readFile's generic
                        // lookup uses, so the viewer's request for the lock image is answered from
                        // the cache.
                        ehcacheUtil.put(uid + shadeLockPngPath, UidUtil.base64ToImage(LOCK_BASE64_IMAGE));

                        try {
                            // Maps each custom tag element name to the drawing-object IDs its
                            // ObjectRef entries point to.
                            Map<String, List<Long>> tagNameMap = getTagNameMapByDocIndex(fileName, documentDom, ofdAttach.getFilePath());
                            logger.info("[遮掩-写入缓存] 开始处理文档遮掩数据: uid={}, docIndex={}, fileName={}, tagNameMap.size={}", uid, docIndex, fileName, tagNameMap != null ? tagNameMap.size() : 0);
                            // Only tag names found in this document's custom tags are offered to
                            // the host.
                            List<Shade> shadeList = fileAccessInterface.getShadeList(cacheFileName, tagNameMap.keySet(), docIndex);
                            logger.info("[遮掩-写入缓存] getShadeList返回: shadeList.size={}", shadeList != null ? shadeList.size() : 0);
                            if (null != shadeList && shadeList.size() > 0) {
                                // 将需要脱敏的标签存入缓存中  1: TagName  2:BOUNDARY
                                if(tagNameMap.size() > 0){
                                    // TAG_NAME rules apply only when the document has tagged
                                    // objects; each referenced object ID maps to its rule, a tag
                                    // name the document lacks is skipped, and an ID claimed by two
                                    // rules keeps the later one.
                                    List<Shade> tagNameShadeList = shadeList.stream()
                                            .filter(shade -> ShadeMode.TAG_NAME.equals(shade.getShadeMode()))
                                            .collect(Collectors.toList());
                                    logger.info("[遮掩-写入缓存] TAG_NAME模式遮掩: tagNameShadeList.size={}", tagNameShadeList.size());
                                    Map<Long, Shade> shadeMap = new HashMap<>();
                                    for (Shade shade : tagNameShadeList) {
                                        String tagName = shade.getTagName();
                                        List<Long> shadeIdList = tagNameMap.get(tagName);
                                        if (null != shadeIdList) {
                                            shadeIdList.forEach(id -> shadeMap.put(id, shade));
                                        }
                                    }
                                    ehcacheUtil.put(OFDCache.getShadeDocKey(uid,docIndex),shadeMap);
                                    logger.info("[遮掩-写入缓存] TAG_NAME遮掩已写入缓存: key=SHADE_DOC_{}_{}, shadeMap.size={}", docIndex, uid, shadeMap.size());

                                    // 设置YH-ShadePublicRes.xml 中的 Fonts标签，写入一个脱敏字体
                                    Element fontsEle = SignDomUtil.createElement("Fonts");
                                    // The font gets the next ID, for example 122 after image 121;
                                    // masked TextObjects are switched to it.
                                    Map<String,String> fontAttrMap = new HashMap<>();
                                    fontAttrMap.put("ID","" + maxUnitID.incrementAndGet());
                                    fontAttrMap.put("FontName","");
                                    fontsEle.add(SignDomUtil.createElement("Font",fontAttrMap));
                                    shadePublicResRootEle.add(fontsEle);

                                    // Without tagged objects this key stays unset, so keyword
                                    // masking finds a null font ID and handleKeyWordShadeV2 leaves
                                    // the Font attribute as it is.
                                    ehcacheUtil.put(OFDCache.getShadeFontMaxIDKey(uid,docIndex),fontAttrMap.get("ID"));
                                    logger.info("[遮掩-写入缓存] 脱敏字体ID已写入缓存: key=SHADE_FONT_MAX_ID_{}_{}, fontId={}", uid, docIndex, fontAttrMap.get("ID"));
                                }

                                // BOUNDARY rules are cached independently of the tag map and are
                                // read by handlePageShade.
                                List<Shade> boundaryShadeList = shadeList.stream()
                                        .filter(shade -> ShadeMode.BOUNDARY.equals(shade.getShadeMode()))
                                        .collect(Collectors.toList());
                                if(boundaryShadeList.size() > 0){
                                    ehcacheUtil.put(OFDCache.getShadeAreaKey(uid,docIndex),boundaryShadeList);
                                    logger.info("[遮掩-写入缓存] BOUNDARY遮掩已写入缓存: key=SHADE_AREA_{}_{}, boundaryShadeList.size={}", docIndex, uid, boundaryShadeList.size());
                                } else {
                                    logger.debug("[遮掩-写入缓存] 无BOUNDARY类型遮掩: uid={}, docIndex={}", uid, docIndex);
                                }
                            } else {
                                logger.info("[遮掩-写入缓存] getShadeList返回为空，跳过TAG_NAME和BOUNDARY缓存写入: uid={}, docIndex={}", uid, docIndex);
                            }
                            // The key is plain concatenation: document 0 and uid abc give
                            // SHADE_KEYWORDS + "0abc"; handleKeyWordShadeV2 rebuilds it the same
                            // way.
                            List<Shade> shadeKeyWords = fileAccessInterface.getShadeKeyWordList(cacheFileName,docIndex);
                            if(!ObjectUtils.isEmpty(shadeKeyWords)){
                                ehcacheUtil.put(Constants.SHADE_KEYWORDS+docIndex+uid,shadeKeyWords);
                                logger.info("[遮掩-写入缓存] 关键字遮掩已写入缓存: key=SHADE_KEYWORDS{}{}, shadeKeyWords.size={}, keywords={}", 
                                        docIndex, uid, shadeKeyWords.size(), 
                                        shadeKeyWords.stream().map(Shade::getContent).collect(Collectors.toList()));
                            } else {
                                logger.debug("[遮掩-写入缓存] getShadeKeyWordList返回为空: uid={}, docIndex={}", uid, docIndex);
                            }
                            // Area rules go under SHADE_AREA + docIndex + uid, the key
                            // handleAreaShadeInfoV2 reads; handlePageShade reads only the key
                            // built by getShadeAreaKey.
                            List<Shade> shadeAreaLists = fileAccessInterface.getShadeAreaList(cacheFileName,docIndex);
                            if(!ObjectUtils.isEmpty(shadeAreaLists)){
                                ehcacheUtil.put(Constants.SHADE_AREA+docIndex+uid,shadeAreaLists);
                                logger.info("[遮掩-写入缓存] 区域遮掩已写入缓存(独立key): key=SHADE_AREA_{}{}, shadeAreaLists.size={}", docIndex, uid, shadeAreaLists.size());
                            } else {
                                logger.debug("[遮掩-写入缓存] getShadeAreaList返回为空: uid={}, docIndex={}", uid, docIndex);
                            }
                        } catch (DocumentException e) {
                            // A parse failure stops the remaining shade steps, but the resource
                            // document and MaxUnitID below are still cached, keeping permission
                            // placeholders working.
                            logger.warn("OFD语义树文件解析发生异常，语义树脱敏功能可能受到影响！");
                            logger.warn(e.getMessage());
                        }
                        // The resource is serialized once here; its content does not change after
                        // this request.
                        ehcacheUtil.put(uid + shadePublicResXmlPath, shadePublicResDoc.asXML().getBytes(StandardCharsets.UTF_8));
                        // Stored as an Integer; the later stages parse it via toString, so they
                        // accept it as well as the String form they write back.
                        ehcacheUtil.put(OFDCache.getDocumentMaxUnitIDKey(uid,docIndex), maxUnitID.get());
                    }
                    // Serializes the document root with the added PublicRes reference and the
                    // rewritten Page attributes.
                    fileInfo = documentDom.asXML().getBytes(StandardCharsets.UTF_8);
                }

            }
            // 判断是否包含 OFD_PERMISSION
            if (fileName.contains(OFD_PERMISSION) && !"1".equalsIgnoreCase(origin)) {
                // The document index is the text after the last underscore, so "/OFD_PERMISSION_0"
                // yields 0 and the image ID cached for document 0.
                String index = fileName.substring(fileName.lastIndexOf("_")+1);
                String imageId = (String) ehcacheUtil.get(OFDCache.getShadeImageMaxIDKey(uid, Integer.valueOf(index)));
                fileInfo = UidUtil.getPermissionContentXmlByDocIndex(imageId).getBytes(StandardCharsets.UTF_8);
            }
            // 已缓存的部件（锁定页资源、写入内容）优先，未处理过的文件直接从OFD包中读取
            if (fileInfo == null) {
                fileInfo = (byte[]) ehcacheUtil.get(uid + fileName);
            }
            if (fileInfo == null) {
                // Parts never cached are read from the temporary package; a null result means the
                // entry does not exist.
                fileInfo = ZipUtil.getBytesByBytesAndFileName(ofdAttach.getFilePath(), fileName);
                if (fileInfo == null) {
                    // Missing optional XML parts return empty content, for example an absent
                    // Doc_0/Annotations.xml, while a missing name containing Document, Page or
                    // OFD.xml, such as Doc_0/Pages/Page_0/Content.xml, throws.
                    if (fileName.endsWith(".xml") && !fileName.contains("Document") && !fileName.contains("Page") && !fileName.contains("OFD.xml")) {
                        logger.debug("OFD可选文件不存在，返回空内容: {}", fileName);
                        fileInfo = new byte[0];
                    } else {
                        throw new RuntimeException("未找到文件[" + fileName + "]");
                    }
                }
            }
            // Masking order: tag and boundary rules, then area masks, then keyword masks; each
            // stage returns its input unchanged when the part is not a mapped page.
            if (!fileName.contains(OFD_PERMISSION) && !"1".equalsIgnoreCase(origin)) {
                logger.info("[遮掩-读取流程] 开始脱敏处理: uid={}, fileName={}", uid, fileName);
                fileInfo = handlePageShade(uid, fileName, fileInfo);
                fileInfo = handleAreaShadeInfoV2(uid, fileName, fileInfo);
                fileInfo = handleKeyWordShadeV2(uid, fileName, fileInfo);
                logger.info("[遮掩-读取流程] 脱敏处理完成: uid={}, fileName={}, resultLength={}", uid, fileName, fileInfo.length);
            }
            // Empty content leaves the text unset while the reported length is still 0.
            if (fileInfo != null && fileInfo.length > 0) {
                // Content is encrypted as bytes and Base64-encoded, unlike openFile, which
                // encrypts a string.
                byte[] encryptBytes = AESUtil.aesEncryptToBytes(fileInfo, AES_KEY);
                result.setText(Base64.encodeBase64String(encryptBytes));
            }
            result.setFileLength(String.valueOf(fileInfo.length));
            return result;
        } else {
            throw new RuntimeException("必须实现[" + "FileAccessInterface" + "]接口");
        }
    }

    /**
     * 获取文件摘要列表
     *
     * @param uid      uid
     * @param cookieStr Cookie
     * @return XMLResult
     * @throws Exception e
     */
    public XMLResult getFileDigestList(String uid, String cookieStr, String method, String docIndex) throws Exception {
        XMLResult result = new XMLResult();
        // method, uid and docIndex must decrypt to non-blank values; docIndex must also be
        // numeric, or parseInt throws below.
        method = AESUtil.aesDecrypt(method, AES_KEY);
        uid = AESUtil.aesDecrypt(uid, AES_KEY);
        docIndex = AESUtil.aesDecrypt(docIndex, AES_KEY);
        try {
            cookieStr = AESUtil.aesDecrypt(cookieStr, AES_KEY);
        } catch (Exception ignored) {

        }
        if (StringUtils.isBlank(method)) {
            throw new RuntimeException("method解密失败！");
        }
        if (StringUtils.isBlank(uid)) {
            throw new RuntimeException("uid解密失败！");
        }
        if (StringUtils.isBlank(docIndex)) {
            throw new RuntimeException("docIndex解密失败！");
        }
        EHcacheUtil ehcacheUtil = EHcacheUtil.getInstance();
        // Only the cached OFDAttach is needed; the digest list is computed by SignatureService for
        // the chosen document index.
        OFDAttach ofdAttach = (OFDAttach) ehcacheUtil.get(uid);
        if (ofdAttach == null) {
            throw new RuntimeException("文件已失效！");
        }
        // 从 SignatureService 获取摘要信息
        String xmlResult = signatureService.getFileDigestList(ofdAttach, method, Integer.parseInt(docIndex));
        // 对摘要信息进行加密
        byte[] digestBytes = xmlResult.getBytes(StandardCharsets.UTF_8);
        // The reported length counts the UTF-8 plaintext bytes, matching the bytes that were
        // encrypted.
        byte[] encryptBytes = AESUtil.aesEncryptToBytes(digestBytes, AES_KEY);
        result.setText(Base64.encodeBase64String(encryptBytes));
        result.setFileLength(String.valueOf(digestBytes.length));
        return result;
    }

    /**
     * 解析 Boundary 的属性值，去封装成 <ofd:PathObject Boundary="30 30.35 47 16"/> 中能识别的 <ofd:AbbreviatedData>属性值
     *
     * @param boundary 对应遮掩Shade 中的Boundary
     * @return String 返回对应遮掩位置的可识别矩形路径
     */
    private String handleAbbreviatedDataByBoundary(String boundary) {
        // Boundary is "x y width height", and only width and height are used because the path is
        // relative to the object's box: "30 30.35 47 16" gives "M 0 0 L 47.0 0 L 47.0 16.0 L 0
        // 16.0C"; fewer than four tokens throws.
        String[] boundaryArray = boundary.split(" ");
        BigDecimal width = new BigDecimal(boundaryArray[2]);
        BigDecimal height = new BigDecimal(boundaryArray[3]);
        return "M 0 0 L " + width.doubleValue() + " 0 L " + width.doubleValue() + " "
                + height.doubleValue() + " L 0 " + height.doubleValue() + "C";
    }

    /**
     * 区域脱敏 通过在 <ofd:Layer> 中，添加 <ofd:PathObject>和 Boundry中的矩形路径数据来进行盖色处理。
     *
     * @param uid
     * @param fileName
     * @param fileInfo
     * @return byte[]
     */
    private byte[] handleAreaShadeInfo(String uid, String fileName, byte[] fileInfo) throws Exception {
        EHcacheUtil ehcacheUtil = EHcacheUtil.getInstance();
        Map<String, String> shadePages = (Map<String, String>) ehcacheUtil.get(OFDCache.getShadePagesKey(uid));
        // Runs only for parts present in the page map, whose value such as "0_2" gives document 0,
        // page 2.
        if (shadePages != null && !StringUtils.isBlank(shadePages.get(fileName))) {
            String docIndex_pageIndex = shadePages.get(fileName);
            Integer docIndex = Integer.valueOf(docIndex_pageIndex.split("_")[0]);
            Integer pageIndex = Integer.valueOf(docIndex_pageIndex.split("_")[1]);
            // SHADE_AREA_{n}{uid} 区域脱敏
            List<Shade> areaList = (List<Shade>) ehcacheUtil.get(Constants.SHADE_AREA + docIndex + uid);
            // Uses the area list cached by readFile under SHADE_AREA + docIndex + uid and never
            // asks the host itself.
            if (ObjectUtils.isEmpty(areaList)) {
                logger.debug("[遮掩-区域处理] 无区域遮掩数据: uid={}, docIndex={}, cacheKey=SHADE_AREA_{}{}", uid, docIndex, docIndex, uid);
                return fileInfo;
            }
            logger.info("[遮掩-区域处理] 开始处理: uid={}, fileName={}, docIndex={}, pageIndex={}, areaList.size={}", uid, fileName, docIndex, pageIndex, areaList.size());
            Document document = SignDomUtil.parseText(new String(fileInfo, StandardCharsets.UTF_8));
            Element element = document.getRootElement().element("Content");
            if (element == null) {
                logger.warn("[遮掩-区域处理] Content节点为空，无法添加遮掩: uid={}, fileName={}", uid, fileName);
                return fileInfo;
            }
            // nullSafeEquals compares the Integer values, so a rule without a page index matches
            // no page.
            List<Shade> currentPageShades = areaList.stream()
                    .filter(shade -> ObjectUtils.nullSafeEquals(shade.getPageIndex(), pageIndex))
                    .collect(Collectors.toList());
            logger.info("[遮掩-区域处理] 当前页遮掩: pageIndex={}, currentPageShades.size={}", pageIndex, currentPageShades.size());
            for (Shade shade : currentPageShades) {
                String boundary = shade.getBoundary();
                String rgb = shade.getColor();
                logger.debug("[遮掩-区域处理] 创建遮掩Layer: boundary={}, color={}, pageIndex={}", boundary, rgb, pageIndex);
                Map<String, String> layerAttrs = new HashMap<>();
                // Each rule becomes its own Layer appended to Content, holding a filled PathObject
                // whose color is passed through unchanged.
                layerAttrs.put("Type", "Forcground");
                Element layer = SignDomUtil.createElement("Layer", layerAttrs);
                Map<String, String> pathObjectMap = new HashMap<>();
                pathObjectMap.put("Boundary", boundary);
                pathObjectMap.put("Fill", "true");
                pathObjectMap.put("Stroke", "false");
                Element pathObject = SignDomUtil.createElement("PathObject", pathObjectMap);
                Map<String, String> fillColorAttr = new HashMap<>();
                fillColorAttr.put("Value", rgb);
                Element fillColor = SignDomUtil.createElement("FillColor", fillColorAttr);
                // 根据 Boundary 属性生成 AbbreviatedData 标签
                Element abbreviatedData = SignDomUtil.createElement("AbbreviatedData");
                String abbreviatedDataText = handleAbbreviatedDataByBoundary(boundary);
                abbreviatedData.setText(abbreviatedDataText);
                logger.debug("[遮掩-区域处理] AbbreviatedData: boundary={} → path={}", boundary, abbreviatedDataText);
                // 添加节点
                pathObject.add(fillColor);
                pathObject.add(abbreviatedData);
                layer.add(pathObject);
                element.add(layer);
            }
            logger.info("[遮掩-区域处理] 处理完成: uid={}, fileName={}, 创建Layer数={}", uid, fileName, currentPageShades.size());
            return document.asXML().getBytes(StandardCharsets.UTF_8);
        } else {
            logger.debug("[遮掩-区域处理] shadePages缓存未命中，跳过: uid={}, fileName={}", uid, fileName);
        }
        return fileInfo;
    }

    /**
     * 关键字脱敏
     *
     * @param uid
     * @param fileName
     * @param fileInfo
     * @return
     * @throws Exception
     */
    private byte[] handleKeyWordShade(String uid, String fileName, byte[] fileInfo) throws Exception {
        // Masks keywords in a page part using only the cached keyword list, compiling each keyword
        // separately.
        EHcacheUtil ehcacheUtil = EHcacheUtil.getInstance();
        Map<String, String> shadePages = (Map<String, String>) ehcacheUtil.get(OFDCache.getShadePagesKey(uid));
        if (shadePages != null && !StringUtils.isBlank(shadePages.get(fileName))) {
            String docIndex_pageIndex = shadePages.get(fileName);
            Integer docIndex = Integer.valueOf(docIndex_pageIndex.split("_")[0]);
            List<Shade> keywordList = (List<Shade>) ehcacheUtil.get(Constants.SHADE_KEYWORDS + docIndex + uid);
            if (ObjectUtils.isEmpty(keywordList)) {
                logger.debug("[遮掩-关键字处理] 无关键字遮掩数据: uid={}, docIndex={}, cacheKey=SHADE_KEYWORDS{}{}", uid, docIndex, docIndex, uid);
                return fileInfo;
            }
            logger.info("[遮掩-关键字处理] 开始处理: uid={}, fileName={}, docIndex={}, keywordList.size={}", uid, fileName, docIndex, keywordList.size());
            // Only KEYWORD_WORD rules are applied; other modes in the list are ignored.
            List<Shade> speciallyKeyWordList = keywordList.stream().filter(shade -> ObjectUtils.nullSafeEquals(shade.getShadeMode(), ShadeMode.KEYWORD_WORD)).collect(Collectors.toList());
            if (ObjectUtils.isEmpty(speciallyKeyWordList)) {
                logger.debug("[遮掩-关键字处理] 无KEYWORD_WORD模式的关键字: uid={}, docIndex={}", uid, docIndex);
                return fileInfo;
            }
            List<String> keywords = speciallyKeyWordList.stream().map(Shade::getContent).collect(Collectors.toList());
            logger.info("[遮掩-关键字处理] KEYWORD_WORD关键字列表: keywords={}", keywords);
            Document document = SignDomUtil.parseText(new String(fileInfo, StandardCharsets.UTF_8));
            List<Element> documentElements = document.getRootElement().elements();
            // The font ID exists only when readFile created the tag-name font, so it may be null
            // here.
            String fontId = (String) ehcacheUtil.get(OFDCache.getShadeFontMaxIDKey(uid, docIndex));
            logger.info("[遮掩-关键字处理] 脱敏字体ID: fontId={}", fontId);
            replaceSpeciallyKeyWordInTextObjectContent(documentElements, keywords, fontId);
            logger.info("[遮掩-关键字处理] 处理完成: uid={}, fileName={}, keywords={}", uid, fileName, keywords);
            return document.asXML().getBytes(StandardCharsets.UTF_8);
        } else {
            logger.debug("[遮掩-关键字处理] shadePages缓存未命中，跳过: uid={}, fileName={}", uid, fileName);
        }
        return fileInfo;
    }

    private void replaceSpeciallyKeyWordInTextObjectContent(List<Element> documentElements, List<String> shadeKeyWord, String fontId) {
        // Walks the tree depth-first; descent stops at TextObject, and childless elements other
        // than TextObject are left alone.
        documentElements.forEach(element -> {
            List<Element> childElements = element.elements();
            String elementName = element.getName();
            // 如果当前节点 还具备子节点，且不等于TextObject，那么继续递归
            if (childElements != null && childElements.size() > 0 && !"TextObject".equals(elementName)) {
                replaceSpeciallyKeyWordInTextObjectContent(childElements, shadeKeyWord, fontId);
            } else if ("TextObject".equals(elementName)) {
                List<Element> textCodeList = element.elements("TextCode");
                boolean isReplace = false;
                String replaceWord = "*";
                if (textCodeList != null && textCodeList.size() > 0) {
                    for (Element textCode : textCodeList) {
                        String beforeContent = textCode.getText();
                        for (String keyword : shadeKeyWord) {
                            // The contains test treats the keyword literally, then the keyword is
                            // compiled as a regular expression and each match is replaced with one
                            // '*' per keyword character: "张三" in "张三签字" becomes "**签字".
                            if (beforeContent.contains(keyword)) {
                                Pattern p = Pattern.compile(keyword);
                                Matcher m = p.matcher(beforeContent);
                                String afterContent = m.replaceAll(replaceContentByWord(keyword, replaceWord));
                                textCode.setText(afterContent);
                                isReplace = true;
                                logger.debug("[遮掩-关键字替换] TextCode匹配关键字: keyword='{}', 原文='{}', 替换后='{}'", keyword, beforeContent, afterContent);
                            }
                        }
                    }
                }
                // Once any TextCode changes, CGTransform children are removed and the Font
                // attribute set to the mask font ID.
                if (isReplace) {
                    // 当触发关键词脱敏时，将CGTransform 标签移除，然后添加脱敏字体。
                    element.elements("CGTransform").forEach(element::remove);
                    // 设置脱敏后的字体
                    element.addAttribute("Font", fontId);
                    logger.debug("[遮掩-关键字替换] 已设置脱敏字体: fontId={}", fontId);
                }
            }
        });
    }

    /**
     * 将字符 全部替换为 replaceWord。
     *
     * @param beforeContent 替换前的内容
     * @param replaceWord   替换的内容
     * @return String
     */
    private String replaceContentByWord(String beforeContent, String replaceWord) {
        // Output length is the input char count times the length of replaceWord: ("张三", "*") gives
        // "**", and ("李四", "XX") gives "XXXX"; characters outside the BMP count as two chars.
        StringBuilder sb = new StringBuilder();
        char[] contentCharArray = beforeContent.toCharArray();
        // 每个字符替换为一个 replaceWord
        for (char c : contentCharArray) {
            sb.append(replaceWord);
        }
        return sb.toString();
    }

    /**
     * 区域脱敏 V2版本
     *
     * 使用 DocumentHelper 直接创建 Element，明确指定OFD命名空间，输出为 &lt;ofd:PathObject&gt; 而非 &lt;PathObject&gt;。
     * PathObject 追加到 Content 中最后一个 Layer。
     */
    private byte[] handleAreaShadeInfoV2(String uid, String fileName, byte[] fileInfo) throws Exception {
        EHcacheUtil ehcacheUtil = EHcacheUtil.getInstance();
        Map<String, String> shadePages = (Map<String, String>) ehcacheUtil.get(OFDCache.getShadePagesKey(uid));

        // Without a cached page map one is rebuilt from the package's Document.xml files and
        // cached, so later parts in the session reuse it.
        if (shadePages == null) {
            logger.info("[遮掩V2-区域] shadePages缓存未命中，尝试直接从Document.xml构建: uid={}", uid);
            shadePages = buildShadePagesFromDocument(uid, ehcacheUtil);
            if (shadePages != null) {
                ehcacheUtil.put(OFDCache.getShadePagesKey(uid), shadePages);
            }
        }

        // Parts that are not pages, such as images or resource XML, return unchanged without being
        // parsed.
        if (shadePages == null || StringUtils.isBlank(shadePages.get(fileName))) {
            logger.debug("[遮掩V2-区域] 无法获取shadePages映射，跳过: uid={}, fileName={}", uid, fileName);
            return fileInfo;
        }

        String docIndex_pageIndex = shadePages.get(fileName);
        Integer docIndex = Integer.valueOf(docIndex_pageIndex.split("_")[0]);
        Integer pageIndex = Integer.valueOf(docIndex_pageIndex.split("_")[1]);

        logger.info("[遮掩V2-区域] 解析页面映射: uid={}, fileName={}, docIndex={}, pageIndex={}", uid, fileName, docIndex, pageIndex);

        // 1. 尝试从缓存获取区域数据
        List<Shade> areaList = (List<Shade>) ehcacheUtil.get(Constants.SHADE_AREA + docIndex + uid);

        // 2. 若缓存未命中，主动调用接口获取
        if (ObjectUtils.isEmpty(areaList)) {
            logger.info("[遮掩V2-区域] SHADE_AREA缓存未命中，直接调用getShadeAreaList: uid={}, docIndex={}", uid, docIndex);
            // The host is asked only when the cache has no area list; an empty answer is not
            // cached, so the host is asked again on the next page read.
            String cacheFileName = (String) ehcacheUtil.get(OFDCache.getOFDFileNameKey(uid));
            if (cacheFileName != null && fileAccessInterface != null) {
                areaList = fileAccessInterface.getShadeAreaList(cacheFileName, docIndex);
                if (!ObjectUtils.isEmpty(areaList)) {
                    ehcacheUtil.put(Constants.SHADE_AREA + docIndex + uid, areaList);
                    logger.info("[遮掩V2-区域] getShadeAreaList返回{}条数据，已回写缓存", areaList.size());
                }
            }
        }

        if (ObjectUtils.isEmpty(areaList)) {
            logger.debug("[遮掩V2-区域] 无区域遮掩数据: uid={}, docIndex={}", uid, docIndex);
            return fileInfo;
        }

        logger.info("[遮掩V2-区域] 开始处理: uid={}, fileName={}, docIndex={}, pageIndex={}, areaList.size={}", uid, fileName, docIndex, pageIndex, areaList.size());

        // 3. 解析页面XML
        String rawXml = new String(fileInfo, StandardCharsets.UTF_8);
        Document document = SignDomUtil.parseText(rawXml);
        Element contentElement = document.getRootElement().element("Content");

        if (contentElement == null) {
            logger.warn("[遮掩V2-区域] Content节点为空，无法添加遮掩: uid={}, fileName={}", uid, fileName);
            return fileInfo;
        }

        // 4. 过滤当前页遮掩
        List<Shade> currentPageShades = areaList.stream()
                .filter(shade -> ObjectUtils.nullSafeEquals(shade.getPageIndex(), pageIndex))
                .collect(Collectors.toList());

        // A page without its own rules returns the original bytes, skipping re-serialization.
        if (ObjectUtils.isEmpty(currentPageShades)) {
            logger.debug("[遮掩V2-区域] 当前页无遮掩数据: pageIndex={}", pageIndex);
            return fileInfo;
        }

        logger.info("[遮掩V2-区域] 当前页遮掩: pageIndex={}, currentPageShades.size={}", pageIndex, currentPageShades.size());

        // 5. 获取maxUnitID（从缓存或Document.xml）
        AtomicInteger maxUnitID = getOrCreateMaxUnitID(uid, docIndex, ehcacheUtil);

        // 6. 获取 OFD 命名空间
        Namespace ofdNs = resolveOfdNamespace(contentElement, document);

        // 7. 找到最后一个 Layer 子元素来追加脱敏
        Element targetLayer = findLastLayer(contentElement);

        // 8. 创建 PathObject 元素（使用 DocumentHelper 指定命名空间，输出为 ofd:PathObject）
        for (Shade shade : currentPageShades) {
            // Each rule becomes a PathObject in the OFD namespace when one is found, appended to
            // the last Layer of Content, or to Content itself when no Layer exists.
            String boundary = shade.getBoundary();
            String rgb = shade.getColor();

            // IDs continue from the cached counter and are written back as a String after the
            // loop: counter 122 with two rules gives 123 and 124, and 124 is stored.
            int pathObjectId = maxUnitID.incrementAndGet();
            logger.debug("[遮掩V2-区域] 创建遮罩PathObject: boundary={}, color={}, id={}", boundary, rgb, pathObjectId);

            // 使用 DocumentHelper 创建带命名空间的元素，确保输出为 <ofd:PathObject>
            Element pathObject = ofdNs != null
                    ? DocumentHelper.createElement(new QName("PathObject", ofdNs))
                    : SignDomUtil.createElement("PathObject");

            pathObject.addAttribute("ID", String.valueOf(pathObjectId));
            pathObject.addAttribute("Boundary", boundary);
            pathObject.addAttribute("Fill", "true");
            pathObject.addAttribute("Stroke", "false");
            pathObject.addAttribute("Type", "Path");
            pathObject.addAttribute("Subtype", "RectMask");
            pathObject.addAttribute("Alpha", "255.0");

            // FillColor 带命名空间
            Element fillColor = ofdNs != null
                    ? DocumentHelper.createElement(new QName("FillColor", ofdNs))
                    : SignDomUtil.createElement("FillColor");
            // Rule colors may be hex or "R G B"; the PathObject always gets the space-separated
            // decimal form.
            fillColor.addAttribute("Value", convertColorToOFD(rgb));

            // AbbreviatedData 带命名空间
            Element abbreviatedData = ofdNs != null
                    ? DocumentHelper.createElement(new QName("AbbreviatedData", ofdNs))
                    : SignDomUtil.createElement("AbbreviatedData");
            // Path coordinates use only width and height from the boundary, relative to the
            // PathObject's own box.
            String pathData = buildRectanglePath(boundary);
            abbreviatedData.setText(pathData);

            // 添加到 PathObject
            pathObject.add(fillColor);
            pathObject.add(abbreviatedData);

            // 添加到目标 Layer
            targetLayer.add(pathObject);
        }

        // 9. 更新缓存maxUnitID
        ehcacheUtil.put(OFDCache.getDocumentMaxUnitIDKey(uid, docIndex), "" + maxUnitID.get());

        // 10. 输出 XML
        String modifiedXml = document.asXML();
        // Serializes the whole page, so the returned bytes differ from the input even where only
        // attributes changed.
        byte[] result = modifiedXml.getBytes(StandardCharsets.UTF_8);

        logger.info("[遮掩V2-区域] 处理完成: uid={}, fileName={}, 创建PathObject数={}, 原始大小={}bytes, 修改后大小={}bytes",
                uid, fileName, currentPageShades.size(), fileInfo.length, result.length);
        return result;
    }

    /**
     * 关键字脱敏 V2版本 - 使用组合正则按长关键字优先匹配
     */
    private byte[] handleKeyWordShadeV2(String uid, String fileName, byte[] fileInfo) throws Exception {
        EHcacheUtil ehcacheUtil = EHcacheUtil.getInstance();
        Map<String, String> shadePages = (Map<String, String>) ehcacheUtil.get(OFDCache.getShadePagesKey(uid));

        // Rebuilds and caches a missing page map the same way the area stage does; whichever stage
        // runs first fills it.
        if (shadePages == null) {
            logger.info("[遮掩V2-关键字] shadePages缓存未命中，尝试直接从Document.xml构建: uid={}", uid);
            shadePages = buildShadePagesFromDocument(uid, ehcacheUtil);
            if (shadePages != null) {
                ehcacheUtil.put(OFDCache.getShadePagesKey(uid), shadePages);
            }
        }

        if (shadePages == null || StringUtils.isBlank(shadePages.get(fileName))) {
            logger.debug("[遮掩V2-关键字] 无法获取shadePages映射，跳过: uid={}, fileName={}", uid, fileName);
            return fileInfo;
        }

        String docIndex_pageIndex = shadePages.get(fileName);
        Integer docIndex = Integer.valueOf(docIndex_pageIndex.split("_")[0]);

        logger.info("[遮掩V2-关键字] 解析页面映射: uid={}, fileName={}, docIndex={}", uid, fileName, docIndex);

        List<Shade> keywordList = (List<Shade>) ehcacheUtil.get(Constants.SHADE_KEYWORDS + docIndex + uid);

        if (ObjectUtils.isEmpty(keywordList)) {
            // Keyword rules come from the host only when the cache has none; a non-empty answer is
            // cached under the same concatenated key readFile uses.
            logger.info("[遮掩V2-关键字] SHADE_KEYWORDS缓存未命中，直接调用getShadeKeyWordList: uid={}, docIndex={}", uid, docIndex);
            String cacheFileName = (String) ehcacheUtil.get(OFDCache.getOFDFileNameKey(uid));
            if (cacheFileName != null && fileAccessInterface != null) {
                keywordList = fileAccessInterface.getShadeKeyWordList(cacheFileName, docIndex);
                if (!ObjectUtils.isEmpty(keywordList)) {
                    ehcacheUtil.put(Constants.SHADE_KEYWORDS + docIndex + uid, keywordList);
                    logger.info("[遮掩V2-关键字] getShadeKeyWordList返回{}条数据，已回写缓存", keywordList.size());
                }
            }
        }

        if (ObjectUtils.isEmpty(keywordList)) {
            logger.debug("[遮掩V2-关键字] 无关键字遮掩数据: uid={}, docIndex={}", uid, docIndex);
            return fileInfo;
        }

        // Only KEYWORD_WORD rules take part; a list holding only other modes returns the input
        // unchanged.
        List<Shade> speciallyKeyWordList = keywordList.stream()
                .filter(shade -> ObjectUtils.nullSafeEquals(shade.getShadeMode(), ShadeMode.KEYWORD_WORD))
                .collect(Collectors.toList());

        if (ObjectUtils.isEmpty(speciallyKeyWordList)) {
            logger.debug("[遮掩V2-关键字] 无KEYWORD_WORD模式的关键字: uid={}, docIndex={}", uid, docIndex);
            return fileInfo;
        }

        // 整理关键字列表，去除空值和重复项
        List<String> keywords = speciallyKeyWordList.stream()
                .map(Shade::getContent)
                .filter(StringUtils::isNotBlank)
                .distinct()
                .sorted((a, b) -> Integer.compare(b.length(), a.length())) // 按长度降序，优先匹配长关键字
                .collect(Collectors.toList());

        // Blank and duplicate keywords are removed and the rest sorted longest first, so for "张三丰"
        // and "张三" the longer alternative is tried first and masks all three characters.
        logger.info("[遮掩V2-关键字] KEYWORD_WORD关键字列表(已按长度降序): keywords={}", keywords);

        // All keywords may be blank, leaving nothing to match.
        if (keywords.isEmpty()) {
            return fileInfo;
        }

        // 构建正则表达式模式
        String regexPattern = keywords.stream()
                .map(Pattern::quote)
                .collect(Collectors.joining("|"));
        // Each keyword is wrapped in Pattern.quote, so regex metacharacters match literally, and
        // the alternatives are joined with "|" into one pattern.
        Pattern combinedPattern = Pattern.compile(regexPattern);

        // May be null when readFile created no mask font; replaceKeyWordWithLongestMatch then
        // leaves Font unchanged.
        String fontId = (String) ehcacheUtil.get(OFDCache.getShadeFontMaxIDKey(uid, docIndex));
        logger.info("[遮掩V2-关键字] 脱敏字体ID: fontId={}", fontId);

        String rawXml = new String(fileInfo, StandardCharsets.UTF_8);
        Document document = SignDomUtil.parseText(rawXml);
        List<Element> documentElements = document.getRootElement().elements();

        // Rewrites matching TextCode text in place within the parsed document, which is serialized
        // afterwards.
        replaceKeyWordWithLongestMatch(documentElements, combinedPattern, fontId, keywords);

        String modifiedXml = document.asXML();
        byte[] result = modifiedXml.getBytes(StandardCharsets.UTF_8);

        logger.info("[遮掩V2-关键字] 处理完成: uid={}, fileName={}, keywords={}, 原始大小={}bytes, 修改后大小={}bytes",
                uid, fileName, keywords, fileInfo.length, result.length);
        return result;
    }

    /**
     * 使用组合正则匹配 TextCode 中的关键字并替换为星号
     */
    private void replaceKeyWordWithLongestMatch(List<Element> documentElements, Pattern combinedPattern,
                                                String fontId, List<String> keywords) {
        // Depth-first walk like the older keyword replacer, but an empty or null child list
        // returns at once.
        if (documentElements == null || documentElements.isEmpty()) {
            return;
        }
        documentElements.forEach(element -> {
            List<Element> childElements = element.elements();
            String elementName = element.getName();
            if (childElements != null && !childElements.isEmpty() && !"TextObject".equals(elementName)) {
                replaceKeyWordWithLongestMatch(childElements, combinedPattern, fontId, keywords);
            } else if ("TextObject".equals(elementName)) {
                List<Element> textCodeList = element.elements("TextCode");
                boolean isReplace = false;
                if (textCodeList != null && !textCodeList.isEmpty()) {
                    for (Element textCode : textCodeList) {
                        String beforeContent = textCode.getText();
                        // Blank TextCode text is skipped and does not mark the object as changed.
                        if (StringUtils.isBlank(beforeContent)) {
                            continue;
                        }
                        Matcher m = combinedPattern.matcher(beforeContent);
                        // The first find only detects a match; reset rewinds the matcher so the
                        // loop rebuilds the whole text from the start.
                        if (m.find()) {
                            // 构建替换后的内容
                            StringBuilder sb = new StringBuilder();
                            m.reset();
                            while (m.find()) {
                                String matched = m.group();
                                // 根据关键字长度生成对应数量的星号
                                String replacement = repeatStar(matched.length());
                                // Each match is replaced by stars of its own length, and
                                // quoteReplacement keeps the stars from being read as group
                                // references: "身份证110101" with keyword "110101" becomes
                                // "身份证******".
                                m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
                            }
                            m.appendTail(sb);
                            String afterContent = sb.toString();
                            textCode.setText(afterContent);
                            isReplace = true;
                            logger.debug("[遮掩V2-关键字替换] TextCode匹配: 原文='{}', 替换后='{}'", beforeContent, afterContent);
                        }
                    }
                }
                // CGTransform children of the changed TextObject are removed; Font is replaced
                // only when a mask font ID exists.
                if (isReplace) {
                    element.elements("CGTransform").forEach(element::remove);
                    if (fontId != null) {
                        element.addAttribute("Font", fontId);
                    }
                    logger.debug("[遮掩V2-关键字替换] 已设置脱敏字体: fontId={}", fontId);
                }
            }
        });
    }

    /**
     * 生成指定数量的星号
     */
    private String repeatStar(int count) {
        // Returns count stars, or an empty string when count is zero or negative.
        if (count <= 0) return "";
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            sb.append('*');
        }
        return sb.toString();
    }

    /**
     * 构建矩形路径 (V2版本)
     */
    private String buildRectanglePath(String boundary) {
        // "30 30.35 47 16" gives "M 0 0 L 47.0 0 L 47.0 16.0 L 0 16.0 C"; BigDecimal to double
        // prints whole numbers with ".0", and fewer than four space-separated tokens throws.
        String[] parts = boundary.split(" ");
        BigDecimal w = new BigDecimal(parts[2]);
        BigDecimal h = new BigDecimal(parts[3]);
        return "M 0 0 L " + w.doubleValue() + " 0" +
               " L " + w.doubleValue() + " " + h.doubleValue() +
               " L 0 " + h.doubleValue() + " C";
    }

    /**
     * 获取或创建MaxUnitID
     */
    private AtomicInteger getOrCreateMaxUnitID(String uid, Integer docIndex, EHcacheUtil ehcacheUtil) {
        // A cached counter is parsed through toString, accepting the Integer readFile stores and
        // the String the V2 stage and handlePageShade store.
        Object maxUnitIDObj = ehcacheUtil.get(OFDCache.getDocumentMaxUnitIDKey(uid, docIndex));
        if (maxUnitIDObj != null) {
            return new AtomicInteger(Integer.parseInt(maxUnitIDObj.toString()));
        }

        // Without a cached counter, MaxUnitID is read from the Document.xml of the DocBody at
        // docIndex; the value is not cached here, the caller stores it after allocating IDs.
        try {
            OFDAttach ofdAttach = (OFDAttach) ehcacheUtil.get(uid);
            if (ofdAttach == null) {
                logger.warn("[遮掩V2] OFDAttach缓存已失效，MaxUnitID使用默认值0: uid={}", uid);
                return new AtomicInteger(0);
            }
            byte[] ofdXmlBytes = ZipUtil.getBytesByBytesAndFileName(ofdAttach.getFilePath(), "OFD.xml");
            if (ofdXmlBytes != null) {
                Document ofdDoc = SignDomUtil.parseText(new String(ofdXmlBytes, StandardCharsets.UTF_8));
                List<Element> docBodyList = ofdDoc.getRootElement().elements("DocBody");
                // A docIndex beyond the DocBody count, a missing entry or any exception ends in 0,
                // so new IDs then start at 1.
                if (docIndex < docBodyList.size()) {
                    String docRootPath = docBodyList.get(docIndex).element("DocRoot").getStringValue();
                    // 兼容以 '/' 开头的路径
                    docRootPath = docRootPath.replace("/Doc_","Doc_");
                    byte[] docXml = ZipUtil.getBytesByBytesAndFileName(ofdAttach.getFilePath(), docRootPath);
                    if (docXml != null) {
                        Document docDom = SignDomUtil.parseText(new String(docXml, StandardCharsets.UTF_8));
                        int maxId = Integer.parseInt(
                            docDom.getRootElement().element("CommonData")
                                .element("MaxUnitID").getText());
                        logger.info("[遮掩V2] 从Document.xml读取MaxUnitID: uid={}, docIndex={}, maxUnitID={}", uid, docIndex, maxId);
                        return new AtomicInteger(maxId);
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("[遮掩V2] 读取MaxUnitID失败，使用默认值0: uid={}, docIndex={}, error={}", uid, docIndex, e.getMessage());
        }
        logger.warn("[遮掩V2] 无法获取MaxUnitID，使用默认值0: uid={}, docIndex={}", uid, docIndex);
        return new AtomicInteger(0);
    }

    /**
     * 解析 OFD 命名空间
     * 优先从 Content 元素查找，回退到 document 根元素查找
     */
    private Namespace resolveOfdNamespace(Element contentElement, Document document) {
        // 优先从当前元素的命名空间映射中找
        Namespace ns = contentElement.getNamespaceForPrefix("ofd");
        // Lookup order: the "ofd" prefix declared in scope of Content, then on the root, then the
        // prefix of Content's own qualified name; null makes callers create unqualified elements.
        if (ns != null) return ns;
        // 回退到 document 根元素
        ns = document.getRootElement().getNamespaceForPrefix("ofd");
        if (ns != null) return ns;
        // 如果元素本身有命名空间（qualified name）
        if (contentElement.getQName().getNamespace() != null &&
            "ofd".equals(contentElement.getQName().getNamespace().getPrefix())) {
            return contentElement.getQName().getNamespace();
        }
        return null;
    }

    /**
     * 找到 Content 中最后一个 Layer 子元素
     * 如果没有 Layer，返回 Content 本身
     */
    private Element findLastLayer(Element contentElement) {
        // Scans every direct child and keeps the last one named Layer, so shapes land in the
        // topmost existing layer.
        List<Element> allElements = contentElement.elements();
        Element lastLayer = null;
        for (Element el : allElements) {
            if ("Layer".equals(el.getName()) || el.getName().endsWith(":Layer")) {
                lastLayer = el;
            }
        }
        return lastLayer != null ? lastLayer : contentElement;
    }

    /**
     * 将hex颜色值转换为OFD的 "R G B" 格式
     * 支持格式: "#RRGGBB", "RRGGBB", "R G B"
     */
    private String convertColorToOFD(String color) {
        // Null or empty colors become black, "0 0 0".
        if (color == null || color.isEmpty()) {
            return "0 0 0";
        }
        String trimmed = color.trim();
        // 已经是 "R G B" 格式
        if (trimmed.matches("\\d+\\s+\\d+\\s+\\d+")) {
            // Already space-separated decimal values, such as "255 0 0", pass through unchanged.
            return trimmed;
        }
        // 去掉 # 前缀
        String hex = trimmed.startsWith("#") ? trimmed.substring(1) : trimmed;
        // "#FF0000" and "FF0000" give "255 0 0"; hex digits past the sixth are ignored, so
        // "FF000080" also gives "255 0 0"; shorter values become black and non-hex digits throw
        // NumberFormatException.
        if (hex.length() >= 6) {
            int r = Integer.parseInt(hex.substring(0, 2), 16);
            int g = Integer.parseInt(hex.substring(2, 4), 16);
            int b = Integer.parseInt(hex.substring(4, 6), 16);
            return r + " " + g + " " + b;
        }
        return "0 0 0";
    }

    /**
     * shadePages缓存未命中时，尝试从Document.xml直接构建映射。
     * process: OFDAttach → docRoot (openFile写入) → DocXml → Pages → BaseLoc
     */
    private Map<String, String> buildShadePagesFromDocument(String uid, EHcacheUtil ehcacheUtil) {
        // Needs the OFDAttach and the DocRoot index map from openFile; when either is missing it
        // returns null and the callers skip masking.
        try {
            OFDAttach ofdAttach = (OFDAttach) ehcacheUtil.get(uid);
            if (ofdAttach == null) {
                logger.warn("[遮掩V2] OFDAttach缓存已失效: uid={}", uid);
                return null;
            }

            // 从缓存获取docRoot (openFile已缓存),key格式: Doc_0/Document.xml
            Map<String, Integer> docRoot = (Map<String, Integer>) ehcacheUtil.get(OFDCache.getOFDPermissionKey(uid));
            if (docRoot == null || docRoot.isEmpty()) {
                logger.warn("[遮掩V2] docRoot缓存为空，无法构建shadePages: uid={}", uid);
                return null;
            }

            Map<String, String> shadePages = new HashMap<>();

            // Keys match readFile's: entry "Doc_0/Document.xml" with index 0 and BaseLoc
            // Pages/Page_1/Content.xml yields "Doc_0/Pages/Page_1/Content.xml" → "0_1"; documents
            // or pages without Pages or BaseLoc are skipped.
            for (Map.Entry<String, Integer> entry : docRoot.entrySet()) {
                String docFilePath = entry.getKey(); // "Doc_0/Document.xml"
                Integer docIndex = entry.getValue();

                byte[] docXmlBytes = ZipUtil.getBytesByBytesAndFileName(ofdAttach.getFilePath(), docFilePath);
                if (docXmlBytes == null) continue;

                Document docDom = SignDomUtil.parseText(new String(docXmlBytes, StandardCharsets.UTF_8));
                Element pagesNode = docDom.getRootElement().element("Pages");
                if (pagesNode == null) continue;

                List<Element> pageList = pagesNode.elements("Page");
                for (int i = 0; i < pageList.size(); i++) {
                    String baseLoc = pageList.get(i).attributeValue("BaseLoc");
                    if (baseLoc != null) {
                        String pagePath = getXmlFileAbsPath(docFilePath, baseLoc);
                        shadePages.put(pagePath, docIndex + "_" + i);
                    }
                }
            }

            logger.info("[遮掩V2] 成功从Document.xml构建shadePages: uid={}, size={}", uid, shadePages.size());
            // An empty map is returned as null so callers do not cache it and can try again on a
            // later request.
            return shadePages.isEmpty() ? null : shadePages;

        } catch (Exception e) {
            // Any failure, including a parse error, is logged with its stack trace and treated as
            // no mapping.
            logger.warn("[遮掩V2] 构建shadePages失败: uid={}, error={}", uid, e.getMessage(), e);
            return null;
        }
    }

    /**
     * 逐级访问根文件及其子文件的缓存数据。
     *
     * @param uid
     * @return
     */
    public XMLResult intervalFile(String uid) throws Exception {
        // Touches a session tree: it resolves the root package, records a timestamp under the
        // file-ID key named after the root directory, then reads every cached key of the root and
        // its descendants.
        XMLResult result = new XMLResult();
        if (fileAccessInterface != null) {
            // Unlike most entry points, a missing host integration returns an empty result instead
            // of throwing.
            uid = AESUtil.aesDecrypt(uid, AES_KEY);
            if(StringUtils.isBlank(uid)){
                throw new RuntimeException("uid解密失败！");
            }
            EHcacheUtil ehcacheUtil = EHcacheUtil.getInstance();
            OFDAttach ofdAttach = (OFDAttach) ehcacheUtil.get(uid);
            if (ofdAttach == null) {
                throw new RuntimeException("文件已失效！");
            }
            // 获取根节点
            String rootFileUUID = getRootFileUUID(ofdAttach);
            // The root identifier comes from the temp directory name, so this timestamp shares the
            // key form openFile uses for host file IDs.
            ehcacheUtil.put(OFDCache.getOFDFileIDKey(rootFileUUID), System.currentTimeMillis());
            // 逐级访问缓存
            intervalFileByRootID(rootFileUUID);
            result.setText("SUCCESS");
            result.setFileLength(String.valueOf("SUCCESS".length()));
        }
        return result;
    }

    /**
     * 根据当前对象 OFDAttach，获取根节点的UUID
     * @param ofdAttach
     * @return String
     */
    private String getRootFileUUID(OFDAttach ofdAttach) {
        String parentID = ofdAttach.getParentID();
        // 如果parentID为空，表明当前节点就是根节点
        if(StringUtils.isBlank(parentID)){
            // A root's identifier is its temp directory name: <temp>/abc/abc.ofd gives "abc"; for
            // a reused temp path that is the name of the session that first copied the file.
            String parent = new File(ofdAttach.getFilePath()).getParent();
            return parent.substring(parent.lastIndexOf(File.separator) + 1);
        } else {
            // 如果parentID不为空，表明当前节点不是根节点，需要获取父节点的UUID
            EHcacheUtil ehcacheUtil = EHcacheUtil.getInstance();
            OFDAttach parentOFDAttach = (OFDAttach) ehcacheUtil.get(parentID);
            if(parentOFDAttach != null) {
                return getRootFileUUID(parentOFDAttach);
            } else {
                // When the parent's entry is gone, the walk stops and this package's own uuid is
                // used as the root.
                return ofdAttach.getUuid();
            }
        }
    }


    /**
     * Visits the root and then each child recursively; a uuid whose cache entry is gone ends that
     * branch.
     */
    private void intervalFileByRootID(String rootFileUUID) {
        EHcacheUtil ehcacheUtil = EHcacheUtil.getInstance();
        OFDAttach ofdAttach = (OFDAttach) ehcacheUtil.get(rootFileUUID);
        if (ofdAttach != null) {
            // 访问自身缓存
            intervalCache(ofdAttach.getUuid());
            // 处理子文件缓存
            Set<String> childIds = ofdAttach.getChildIds();
            if (childIds != null && childIds.size() > 0) {
                childIds.forEach(this::intervalFileByRootID);
            }
        }
    }

    /**
     * Reads each key OFDCache lists for the uuid and discards the values.
     */
    private void intervalCache(String uuid) {
        List<String> intervalKeys = OFDCache.getKeysByUUID(uuid);
        EHcacheUtil ehcacheUtil = EHcacheUtil.getInstance();
        intervalKeys.forEach(ehcacheUtil::get);
    }


    /**
     * 写入文件方法，该方法将客户端请求，写入到内存结构之中，并不会去执行实际的文件保存操作。
     *
     * @param uid      uid
     * @param fileName fileName
     * @param fileInfo fileInfo
     * @param cookie   cookie
     * @param file     file
     * @throws Exception
     */
    public XMLResult writeFile(String uid, String fileName, String fileInfo, String cookie, MultipartFile file) throws Exception {
        XMLResult result = new XMLResult();
        if (fileAccessInterface != null) {
            // Stages one edited part: the content is checked and authorized, then kept in memory
            // until saveFile or downloadRealFile writes it into the package.
            fileName = AESUtil.aesDecrypt(fileName, AES_KEY);
            uid = AESUtil.aesDecrypt(uid, AES_KEY);
            // cookie 可能为明文也可能为密文
            try {
                cookie = AESUtil.aesDecrypt(cookie, AES_KEY);
            } catch (Exception ignored) {

            }
            byte[] updateBytes = null;
            // Encrypted text content takes precedence over the uploaded multipart file, which is
            // used only when fileInfo is blank.
            if (StringUtils.isNotBlank(fileInfo)) {
                updateBytes = AESUtil.aesDecryptBytes(fileInfo, AES_KEY);
                String imageBase64Str = new String(updateBytes);
                // Decrypted text starting with "BASE64" or "data:image" is treated as an encoded
                // image and decoded to binary before storing.
                if (imageBase64Str.startsWith("BASE64") || imageBase64Str.startsWith("data:image")) {
                    updateBytes = UidUtil.base64ToImage(imageBase64Str);
                }
            } else if (file != null) {
                updateBytes = file.getBytes();
            }
            if (StringUtils.isBlank(fileName)) {
                throw new RuntimeException("文件名解密失败！");
            }
            if (StringUtils.isBlank(uid)) {
                throw new RuntimeException("uid解密失败！");
            }
            if (updateBytes == null) {
                throw new RuntimeException("更新内容解密失败！");
            }
            // Rejects names that could leave the package, such as "C:/x" or "Doc_0/../../x",
            // before anything is cached.
            if (!isRelativeEntryName(fileName)) {
                throw new RuntimeException("文件名不合法！");
            }
            EHcacheUtil ehcacheUtil = EHcacheUtil.getInstance();
            OFDAttach ofdAttach = (OFDAttach) ehcacheUtil.get(uid);
            String cacheFileName = (String) ehcacheUtil.get(OFDCache.getOFDFileNameKey(uid));
            if (ofdAttach == null) {
                throw new RuntimeException("文件已失效！");
            }

            // Refreshes the session's cache entries before the save permission check, so a refused
            // save has still touched them.
            updateFileCache(ofdAttach.getFilePath());
            //调用onSaveFile接口以允许宿主进行权限管控
            boolean isSave = fileAccessInterface.onSaveFile(fileName, cacheFileName, cookie);
            if (!isSave) {
                throw new RuntimeException("权限校验未通过！");
            }
            // 将修改后的内容放入内存之中
            String memoryDataMapKey = OFDCache.getOFDMemoryDataMapKey(uid);
            // One map per uid collects all staged edits; writing the same part again replaces the
            // earlier edit.
            Map<String, MemoryData> memoryDataMap = (Map<String, MemoryData>) ehcacheUtil.get(memoryDataMapKey);
            if (memoryDataMap == null) {
                memoryDataMap = new ConcurrentHashMap<>();
            }
            // Names ending in .xml, case-insensitively, are staged as TEXT and all others as BYTE.
            MemoryData.DataType dataType = fileName.toLowerCase().endsWith(".xml") ? MemoryData.DataType.TEXT : MemoryData.DataType.BYTE;
            memoryDataMap.put(fileName, new MemoryData(dataType, updateBytes));
            // Also cached under uid plus name, so readFile's generic lookup returns the edited
            // bytes for this part.
            ehcacheUtil.put(uid + fileName, updateBytes);
            // Put back after the edit so a newly created map is stored under the session key.
            ehcacheUtil.put(memoryDataMapKey, memoryDataMap);
            result.setText("SUCCESS");
            return result;
        } else {
            throw new RuntimeException("必须实现[" + "FileAccessInterface" + "]接口");
        }
    }

    /**
     * 判断 OFD 包内条目名称是否为包内相对路径（不含上级目录引用）
     */
    private boolean isRelativeEntryName(String entryName) {
        // A leading backslash or any colon is refused, which excludes drive-style paths; a leading
        // "/" is still accepted.
        if (entryName.startsWith("\\") || entryName.indexOf(':') >= 0) {
            return false;
        }
        // Segments are split on both slash and backslash, so ".." is caught with either separator.
        for (String segment : entryName.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    private void updateFileCache(String filePath) {
        try {
            // Derives the file-ID from the temp directory name as getRootFileUUID does, stamps it
            // with the current time and reads that id's cache keys.
            String parent = new File(filePath).getParent();
            String fileID = parent.substring(parent.lastIndexOf(File.separator) + 1);
            EHcacheUtil ehcacheUtil = EHcacheUtil.getInstance();
            // Any exception, for example from a path without a parent directory, is swallowed so
            // the write itself continues.
            ehcacheUtil.put(OFDCache.getOFDFileIDKey(fileID), System.currentTimeMillis());
            intervalCache(fileID);
        } catch (Exception e) {

        }
    }

    /**
     * 保存文件 该方法，会将之前存入内存中的修改内容写入到文件之中。
     *
     * @param uid
     * @return
     * @throws Exception
     */
    public XMLResult saveFile(String uid) throws Exception {
        XMLResult result = new XMLResult();
        if (fileAccessInterface != null) {
            uid = AESUtil.aesDecrypt(uid, AES_KEY);
            if(StringUtils.isBlank(uid)){
                throw new RuntimeException("uid解密失败！");
            }
            EHcacheUtil ehcacheUtil = EHcacheUtil.getInstance();
            // Both the OFDAttach and the opened name are required, since the host save callback
            // receives that name.
            OFDAttach ofdAttach = (OFDAttach) ehcacheUtil.get(uid);
            String cacheFileName = (String) ehcacheUtil.get(OFDCache.getOFDFileNameKey(uid));
            if (ofdAttach == null || cacheFileName == null) {
                throw new RuntimeException("文件已失效！");
            }

            // Folds staged edits and child packages into this package file before the host reads
            // it.
            handleOFDAttach(ofdAttach);
            // 从内存之中，获取修改后的内容
            Map<String, MemoryData> memoryDataMap = (Map<String, MemoryData>) EHcacheUtil.getInstance().get(OFDCache.getOFDMemoryDataMapKey(ofdAttach.getUuid()));
            // The save counts as signed when any staged part name contains Signatures.xml.
            boolean isSign = false;
            if (memoryDataMap != null) {
                for (Map.Entry<String, MemoryData> entry : memoryDataMap.entrySet()) {
                    if (entry.getKey().contains("Signatures.xml")) {
                        isSign = true;
                        break;
                    }
                }
            }
            // The host receives a stream over the merged temp package together with the opened
            // name.
            fileAccessInterface.saveFile(new FileInputStream(new File(ofdAttach.getFilePath())), cacheFileName, isSign);
            result.setText("SUCCESS");
            return result;
        } else {
            throw new RuntimeException("必须实现[" + "FileAccessInterface" + "]接口");
        }
    }

    /**
     * Synchronized on the service instance, so merges for all sessions run one at a time; children
     * are merged before their parent (post-order).
     */
    private synchronized void handleOFDAttach(OFDAttach ofdAttach) throws Exception {
        // 如果为空，直接返回
        if (ofdAttach == null) {
            return;
        }
        // 递归判断 是否存在子级
        Set<String> childIds = ofdAttach.getChildIds();
        // Child ids whose cache entries are gone arrive as null and return at the top without
        // effect.
        if (childIds != null && childIds.size() > 0) {
            for (String ofdAttachUUID : childIds) {
                OFDAttach childOFDAttach =  (OFDAttach)EHcacheUtil.getInstance().get(ofdAttachUUID);
                handleOFDAttach(childOFDAttach);
                // 子级缓存已失效时，无可写回的内容
                if(ofdAttach.getParentID() == null && childOFDAttach != null){
                    ZipUtil.putFileToOFD(ofdAttach.getFilePath(), childOFDAttach.getFileName(), childOFDAttach.getFilePath());
                }
            }
        }
        // 判断当前 ofdAttachUUID 的文件是否有修改项，如果有进行操作
        Map<String, MemoryData> memoryDataMap = (Map<String, MemoryData>) EHcacheUtil.getInstance().get(OFDCache.getOFDMemoryDataMapKey(ofdAttach.getUuid()));
        // Staged edits for this uuid are written into its own package file.
        if(memoryDataMap != null && memoryDataMap.size() > 0){
            ZipUtil.putMemoryDataToOFDFile(ofdAttach.getFilePath(),memoryDataMap);
        }

        // 如果当前 OFDAttach 存在父级ID，需要压缩文件目录到达父级OFDAttach的文件路径中
        if(ofdAttach.getParentID() != null){
            // A child with a live parent packs its updated file into the parent's package under
            // its own file name.
            OFDAttach parentOFDAttach = (OFDAttach)EHcacheUtil.getInstance().get(ofdAttach.getParentID());
            if(parentOFDAttach != null){
                // 将当前 OFDAttach 文件路径 压缩到父级 OFDAttach 的文件路径中
                ZipUtil.putFileToOFD(parentOFDAttach.getFilePath(), ofdAttach.getFileName(), ofdAttach.getFilePath());
            }
        }
    }

    /**
     * 关闭文件，移除相应的key
     *
     * @param uid
     */
    public void closeFile(String uid, boolean isDecrypt) throws Exception {
        // isDecrypt is false for callers that already hold the plain uid.
        if (isDecrypt) {
            uid = AESUtil.aesDecrypt(uid, AES_KEY);
            if(StringUtils.isBlank(uid)){
                throw new RuntimeException("uid解密失败！");
            }
        }
        EHcacheUtil ehcacheUtil = EHcacheUtil.getInstance();
        OFDAttach ofdAttach = (OFDAttach) ehcacheUtil.get(uid);
        if(ofdAttach != null){
            Set<String> childIds = ofdAttach.getChildIds();
            // 存在子级时不予关闭
            if(childIds == null || childIds.size() == 0){
                // A session with children is left open; otherwise it is first removed from its
                // parent's child set and the parent is stored again.
                if (StringUtils.isNotBlank(ofdAttach.getParentID())){
                    OFDAttach parentOFDAttach = (OFDAttach)ehcacheUtil.get(ofdAttach.getParentID());
                    if(parentOFDAttach != null && parentOFDAttach.getChildIds() != null){
                        // 移除子级
                        parentOFDAttach.getChildIds().remove(ofdAttach.getUuid());
                        ehcacheUtil.put(parentOFDAttach.getUuid(),parentOFDAttach);
                    }
                }
                // 跟随UUID移除缓存文件
                List<String> deleteKeys = OFDCache.getKeysByUUID(uid);
                // Deletes every key OFDCache lists for the uid, then the session entry itself.
                deleteKeys.forEach(ehcacheUtil::delete);
                ehcacheUtil.delete(uid);
            }
        }
    }

    /**
     * OES证书列表获取
     *
     * @param uid       uid
     * @param cookieStr Cookie
     * @return XMLResult
     * @throws Exception e
     */
    public XMLResult getOESList(String uid, String cookieStr) throws Exception {
        XMLResult result = new XMLResult();
        if (fileAccessInterface != null) {
            uid = AESUtil.aesDecrypt(uid, AES_KEY);
            // cookieStr 可能为明文也可能为密文
            try {
                cookieStr = AESUtil.aesDecrypt(cookieStr, AES_KEY);
            } catch (Exception ignored) {

            }
            if (StringUtils.isBlank(uid)) {
                throw new RuntimeException("uid解密失败！");
            }
            List<OESInfo> oesList = new ArrayList<>();
            OESInfo oesInfo = new OESInfo();
            // The result always holds one OESInfo with P set to "default".
            oesInfo.setP("default");

            if(oesList == null){
                oesList = new ArrayList<>();
            }
            oesList.add(oesInfo);

            // 对List转Json处理
            ObjectMapper objectMapper = new ObjectMapper();
            // The list is serialized to JSON with Jackson; the reported length is the JSON byte
            // count in the platform default charset.
            String resultJson = objectMapper.writeValueAsString(oesList);
            result.setFileLength("" + resultJson.getBytes().length);
            result.setText(AESUtil.aesEncrypt(resultJson, AES_KEY));
            return result;
        } else {
            throw new RuntimeException("必须实现[" + "FileAccessInterface" + "]接口");
        }
    }

    /**
     * 印章列表获取
     *
     * @param uid       uid
     * @param sp        sp
     * @param cookieStr Cookie
     * @return XMLResult
     * @throws Exception e
     */
    public XMLResult getSealList(String uid, String sp, String cookieStr) throws Exception {
        XMLResult result = new XMLResult();
        if (fileAccessInterface != null) {
            uid = AESUtil.aesDecrypt(uid, AES_KEY);
            if (StringUtils.isBlank(uid)) {
                throw new RuntimeException("uid解密失败！");
            }
            // sp must also decrypt to a non-blank value.
            sp = AESUtil.aesDecrypt(sp, AES_KEY);
            if (StringUtils.isBlank(sp)) {
                throw new RuntimeException("sp解密失败！");
            }
            List<SealInfo> sealList = new ArrayList<>();

            if (sealList == null || sealList.size() < 1) {
                return null;
            }
            // 对List转Json处理
            ObjectMapper objectMapper = new ObjectMapper();
            String resultJson = objectMapper.writeValueAsString(sealList);
            result.setFileLength("" + resultJson.getBytes().length);
            result.setText(AESUtil.aesEncrypt(resultJson, AES_KEY));
            return result;
        } else {
            throw new RuntimeException("必须实现[" + "FileAccessInterface" + "]接口");
        }
    }

    /**
     * 印章服务端盖章
     *
     * @param signInfo
     * @return String
     * @throws Exception
     */
    public String signSeal(SignInfo signInfo) throws Exception {
        if (fileAccessInterface != null) {
            // Each request gets a fresh dash-free task id whose cached value holds the signing
            // status or progress.
            String taskId = UUID.randomUUID().toString().replace("-", "");
            EHcacheUtil ehcacheUtil = EHcacheUtil.getInstance();
            // The INIT status is cached before the task is submitted, so a poll that arrives first
            // already finds the key.
            ehcacheUtil.put(taskId, Constants.SignStatus.INIT.getValue());
            // Failures inside SignatureService set the task to ERROR; this method has already
            // returned the encrypted task id.
            executor.execute(() -> {
                try {
                    signatureService.executeSignSeal(taskId, signInfo);
                } catch (Exception e) {
                    ehcacheUtil.put(taskId, Constants.SignStatus.ERROR.getValue());
                    e.printStackTrace();
                }
            });
            return AESUtil.aesEncrypt(taskId, AES_KEY);
        } else {
            throw new RuntimeException("必须实现[" + "FileAccessInterface" + "]接口");
        }
    }

    /**
     * 印章服务端盖即时印章
     *
     * @param signInfo
     * @return XMLResult
     * @throws Exception
     */
    public XMLResult signSealByJit(SignInfo signInfo) throws Exception {
        XMLResult result = new XMLResult();
        if (fileAccessInterface != null) {
            String taskId = UUID.randomUUID().toString().replace("-", "");
            EHcacheUtil ehcacheUtil = EHcacheUtil.getInstance();
            // The immediate-seal task starts with progress 30 instead of the INIT status.
            ehcacheUtil.put(taskId, 30);
            executor.execute(() -> {
                try {
                    signatureService.executeSignSealByJit(taskId, signInfo);
                } catch (Exception e) {
                    ehcacheUtil.put(taskId, Constants.SignStatus.ERROR.getValue());
                    e.printStackTrace();
                }
            });

            // Unlike signSeal, the task id is returned inside an XMLResult with its plaintext
            // length.
            result.setFileLength("" + taskId.getBytes().length);
            result.setText(AESUtil.aesEncrypt(taskId, AES_KEY));
            return result;
        } else {
            throw new RuntimeException("必须实现[" + "FileAccessInterface" + "]接口");
        }
    }

    /**
     * 进度条信息信息
     *
     * @param uid
     * @param taskId
     * @return XMLResult
     * @throws Exception
     */
    public XMLResult signProgress(String uid, String taskId) throws Exception {
        XMLResult result = new XMLResult();
        if (fileAccessInterface != null) {
            uid = AESUtil.aesDecrypt(uid, AES_KEY);
            // Both uid and taskId arrive encrypted and must decrypt to non-blank values.
            taskId = AESUtil.aesDecrypt(taskId, AES_KEY);
            if (StringUtils.isBlank(uid)) {
                throw new RuntimeException("uid解密失败！");
            }
            if (StringUtils.isBlank(taskId)) {
                throw new RuntimeException("taskId解密失败！");
            }
            EHcacheUtil ehcacheUtil = EHcacheUtil.getInstance();
            // The session is checked only through the opened-name key.
            String cacheFileName = (String) ehcacheUtil.get(OFDCache.getOFDFileNameKey(uid));
            if (cacheFileName == null) {
                throw new RuntimeException("文件已失效！");
            }
            // The task value must be an Integer, as signSeal, signSealByJit and the failure
            // handlers store it.
            Integer progress = (Integer) ehcacheUtil.get(taskId);
            if (progress == null) {
                throw new RuntimeException("任务不存在！");
            }
            // 进度达到100后移除任务Key
            if (progress >= Constants.SignStatus.FINISHED.getValue()) {
                // The finished value is returned once; later polls for the same task fail because
                // the key is deleted.
                ehcacheUtil.delete(taskId);
            }
            String progressStr = String.valueOf(progress);
            result.setFileLength("" + progressStr.getBytes().length);
            result.setText(AESUtil.aesEncrypt(progressStr, AES_KEY));
            return result;
        } else {
            throw new RuntimeException("必须实现[" + "FileAccessInterface" + "]接口");
        }
    }

    /**
     * 文件下载 这个方法返回的 是一个Url地址，该地址可以通过Get方式进行访问下载实体文件
     *
     * @param uid
     * @param url
     * @return XMLResult
     * @throws Exception
     */
    public XMLResult downloadFile(String uid, String url) throws Exception {
        XMLResult result = new XMLResult();
        // The still-encrypted uid is kept for the link, so the download endpoint receives it
        // exactly as the client sent it.
        String sourceId = uid;
        if (fileAccessInterface != null) {
            uid = AESUtil.aesDecrypt(uid, AES_KEY);
            if (StringUtils.isBlank(uid)) {
                throw new RuntimeException("uid解密失败！");
            }
            EHcacheUtil ehcacheUtil = EHcacheUtil.getInstance();
            OFDAttach ofdAttach = (OFDAttach) ehcacheUtil.get(uid);
            if (ofdAttach == null) {
                throw new RuntimeException("文件已失效！");
            }
            // The link is url + "File?u=" + encrypted uid, so url must already end with the path
            // separator the endpoint needs.
            byte[] downLoadFilePath = (url + "File?u=" + sourceId).getBytes("UTF-8");
            result.setFileLength("" + downLoadFilePath.length);
            byte[] encryptBytes = AESUtil.aesEncryptToBytes(downLoadFilePath, AES_KEY);
            result.setText(Base64.encodeBase64String(encryptBytes));
            return result;
        } else {
            throw new RuntimeException("必须实现[" + "FileAccessInterface" + "]接口");
        }
    }

    /**
     * 会话打开时使用的文件名（文档名或票据ID），uid 无效或会话已失效时为 null。
     *
     * @param uid UID（加密）
     * @return String
     */
    public String getOpenedFileName(String uid) {
        try {
            // Any decryption or cache failure yields null instead of an exception.
            return (String) EHcacheUtil.getInstance().get(OFDCache.getOFDFileNameKey(AESUtil.aesDecrypt(uid, AES_KEY)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 文件下载
     *
     * @param uid            UID（加密）
     * @param useWatermark   useWatermark
     * @param text           text
     * @param fontSize       fontSize
     * @param ifRotation     ifRotation
     * @param rotation       rotation
     * @return ResponseEntity<FileSystemResource>
     */
    public ResponseEntity<FileSystemResource> downloadRealFile(String uid,String useWatermark ,String text ,String fontSize ,String ifRotation ,String rotation) {
        if (fileAccessInterface != null) {
            try {
                // Decryption, session and merge failures are caught below and turned into a 500
                // response.
                uid = AESUtil.aesDecrypt(uid, AES_KEY);
                if(StringUtils.isBlank(uid)){
                    throw new RuntimeException("uid解密失败！");
                }
                EHcacheUtil ehcacheUtil = EHcacheUtil.getInstance();
                OFDAttach ofdAttach = (OFDAttach) ehcacheUtil.get(uid);
                String cacheFileName = (String) ehcacheUtil.get(OFDCache.getOFDFileNameKey(uid));
                if(ofdAttach == null || cacheFileName == null){
                    throw new RuntimeException("文件已失效！");
                }

                // Staged edits and child packages are merged first, so the download contains
                // unsaved edits.
                handleOFDAttach(ofdAttach);
                HttpHeaders httpHeaders = new HttpHeaders();
                //设置返回的文件名
                cacheFileName = new String(cacheFileName.getBytes("utf-8"), "ISO-8859-1");
                // The name's UTF-8 bytes are re-read as ISO-8859-1, so each byte passes through
                // the header unchanged.
                httpHeaders.add("Content-Disposition", "attachment;filename=" + cacheFileName);
                return new ResponseEntity<>(new FileSystemResource(new File(ofdAttach.getFilePath())),
                        httpHeaders, HttpStatus.OK);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only after a failure; the stack trace is printed and the body is empty.
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        } else {
            throw new RuntimeException("必须实现[" + "FileAccessInterface" + "]接口");
        }
    }

    /**
     * 文档中 page_n.xml 页面遮挡脱敏内容 , 通过标签 ID 与 Shade 中的 TagName 对应上，
     * 然后根据 Shade 中的内容进行脱敏。
     *
     * @param uid      uid
     * @param fileName fileName
     * @param fileInfo fileInfo
     * @return byte[]
     * @throws Exception e
     */
    private byte[] handlePageShade(String uid, String fileName, byte[] fileInfo) throws Exception {
        // Applies TAG_NAME text masking and BOUNDARY rectangle masking to one page part, using the
        // rules readFile cached per document.
        EHcacheUtil ehcacheUtil = EHcacheUtil.getInstance();
        Map<String, String> shadePages = (Map<String, String>) ehcacheUtil.get(OFDCache.getShadePagesKey(uid));
        // Runs only for parts in the page map and, unlike the V2 stages, never rebuilds a missing
        // map.
        if (shadePages != null && !StringUtils.isBlank(shadePages.get(fileName))) {
            String docIndex_pageIndex = shadePages.get(fileName);
            Integer docIndex = Integer.valueOf(docIndex_pageIndex.split("_")[0]);
            Integer pageIndex = Integer.valueOf(docIndex_pageIndex.split("_")[1]);
            logger.info("[遮掩-页面处理] 开始处理: uid={}, fileName={}, docIndex={}, pageIndex={}", uid, fileName, docIndex, pageIndex);
            Document document = SignDomUtil.parseText(new String(fileInfo, StandardCharsets.UTF_8));
            // TAG_NAME 类型遮掩
            Map<Long, Shade> shadeMap = (Map<Long, Shade>) ehcacheUtil.get(OFDCache.getShadeDocKey(uid, docIndex));

            // Without cached TAG_NAME rules no text is replaced, but area masks below still apply.
            if (shadeMap != null && shadeMap.size() > 0) {
                String fontId = (String) ehcacheUtil.get(OFDCache.getShadeFontMaxIDKey(uid,docIndex));
                logger.info("[遮掩-页面处理] TAG_NAME脱敏: shadeMap.size={}, fontId={}", shadeMap.size(), fontId);
                List<Element> documentElements = document.getRootElement().elements();
                replaceTextObjectContent(documentElements,shadeMap,new ArrayList<>(),fontId);
            } else {
                logger.debug("[遮掩-页面处理] 无TAG_NAME遮掩数据: uid={}, docIndex={}", uid, docIndex);
            }

            // 区域脱敏
            List<Shade> areaList = (List<Shade>)ehcacheUtil.get(OFDCache.getShadeAreaKey(uid, docIndex));
            // Integer equals selects only rules whose page index matches this page; a null page
            // index matches nothing.
            if(areaList != null && areaList.size() > 0){
                logger.info("[遮掩-页面处理] 区域遮掩数据: areaList.size={}, 按pageIndex过滤中...", areaList.size());
                List<Shade> currentPageShadeList = areaList
                        .stream().filter(shade -> pageIndex.equals(shade.getPageIndex()))
                        .collect(Collectors.toList());
                logger.info("[遮掩-页面处理] 当前页遮掩: pageIndex={}, currentPageShadeList.size={}", pageIndex, currentPageShadeList.size());
                if (currentPageShadeList.size() > 0) {
                    Object maxUnitIDObj = ehcacheUtil.get(OFDCache.getDocumentMaxUnitIDKey(uid,docIndex));
                    // Without a cached counter no unique IDs can be allocated, so the tag-masked
                    // page is returned without area masks.
                    if(maxUnitIDObj == null){
                        logger.warn("[遮掩-页面处理] maxUnitID缓存为空，无法添加区域遮掩! uid={}, docIndex={}", uid, docIndex);
                        return document.asXML().getBytes(StandardCharsets.UTF_8);
                    }
                    AtomicInteger maxUnitID = new AtomicInteger(Integer.parseInt(maxUnitIDObj.toString()));
                    // One new Layer holds all of the page's area masks; IDs go up one by one:
                    // counter "122" with two rules gives Layer 123 and PathObjects 124 and 125.
                    Element layerEle = SignDomUtil.createElement("Layer").addAttribute("ID","" + maxUnitID.incrementAndGet());
                    for (Shade shade : currentPageShadeList) {
                        logger.debug("[遮掩-页面处理] 添加PathObject: boundary={}, color={}, pageIndex={}", shade.getBoundary(), shade.getColor(), shade.getPageIndex());
                        Element pathObjectEle = SignDomUtil.createElement("PathObject")
                                .addAttribute("ID","" + maxUnitID.incrementAndGet())
                                .addAttribute("Boundary",shade.getBoundary())
                                .addAttribute("Stroke","true")
                                .addAttribute("Fill","true");
                        pathObjectEle.add(SignDomUtil.createElement("FillColor").addAttribute("Value",shade.getColor()));
                        pathObjectEle.add(SignDomUtil.createElement("StrokeColor").addAttribute("Value",shade.getColor()));
                        String[] pathArray = shade.getBoundary().split(" ");

                        // Boundary tokens are copied verbatim, so "30 30.35 47 16" gives "M 0 0 L
                        // 47 0 L 47 16 L 0 16 C"; fewer than four tokens throws.
                        String abbreviatedDataText = "M 0 0 L "+pathArray[2]+" 0 L "+pathArray[2]+" "+pathArray[3]+" L 0 "+pathArray[3]+" C";
                        pathObjectEle.add(SignDomUtil.createElement("AbbreviatedData",abbreviatedDataText));
                        layerEle.add(pathObjectEle);
                    }
                    // Writing the counter back keeps IDs unique across later page reads of the
                    // same document.
                    ehcacheUtil.put(OFDCache.getDocumentMaxUnitIDKey(uid,docIndex),""+maxUnitID.get());
                    // Content must exist on the page; the layer is appended after the existing
                    // content.
                    document.getRootElement().element("Content").add(layerEle);
                    logger.info("[遮掩-页面处理] 区域遮掩层已添加: uid={}, docIndex={}, pageIndex={}, pathObjectCount={}, newMaxUnitID={}", uid, docIndex, pageIndex, currentPageShadeList.size(), maxUnitID.get());
                }
            } else {
                logger.debug("[遮掩-页面处理] 无区域遮掩数据: uid={}, docIndex={}", uid, docIndex);
            }

            return document.asXML().getBytes(StandardCharsets.UTF_8);
        } else {
            logger.debug("[遮掩-页面处理] shadePages缓存未命中，跳过: uid={}, fileName={}", uid, fileName);
        }
        return fileInfo;
    }

    /**
     * 根据 TextObject 的 ID 与 Shade 的对应关系，解析文档的TextObject绘制对象，替换 其中涉及脱敏的文本内容
     *
     * @param documentElements
     * @param shadeMap
     */
    private void replaceTextObjectContent(List<Element> documentElements,Map<Long,Shade> shadeMap,List<Shade> keywordList,String fontId){
        // Depth-first walk that stops at TextObject elements and matches them to rules by their
        // numeric ID.
        documentElements.forEach(element -> {
            List<Element> childElements = element.elements();
            String elementName = element.getName();
            // 如果当前节点 还具备子节点，且不等于TextObject，那么继续递归
            if (childElements != null && childElements.size() > 0 && !"TextObject".equals(elementName)){
                replaceTextObjectContent(childElements,shadeMap,keywordList,fontId);
            } else if ("TextObject".equals(elementName)){
                // 如果是TextObject节点
                String id = element.attributeValue("ID");
                // 判断是否需要进行dom替换
                if (StringUtils.isNotBlank(id) && shadeMap != null && shadeMap.get(Long.valueOf(id)) != null){
                    // The ID must be numeric, since Long.valueOf throws on anything else.
                    Shade shade = shadeMap.get(Long.valueOf(id));
                    // 内容为空时，使用默认替换符 "*"
                    String replaceWord = StringUtils.isBlank(shade.getContent()) ? "*" : shade.getContent();
                    logger.debug("[遮掩-TAG_NAME替换] TextObject ID={}, tagName={}, replaceWord={}", id, shade.getTagName(), replaceWord);
                    // 获取 TextCode，作用替换当前内容
                    List<Element> textCodeList = element.elements("TextCode");
                    if(textCodeList != null && textCodeList.size() > 0) {
                        // 对当前 TextObject 的每一个 TextCode 都进行替换
                        textCodeList.forEach(textCode -> {
                            // Every TextCode of a matched object is replaced character by
                            // character: "李四" with rule content "X" becomes "XX", and with blank
                            // content "**".
                            String beforeContent = textCode.getText();
                            String afterContent = replaceContentByWord(beforeContent, replaceWord);
                            textCode.setText(afterContent);
                            logger.debug("[遮掩-TAG_NAME替换] 替换内容: '{}' → '{}'", beforeContent, afterContent);
                        });
                    }
                    // 将CGTransform 标签移除，然后添加脱敏字体。
                    if (element.elements("CGTransform") != null){
                        // After masking, CGTransform children are removed and Font set to the mask
                        // font ID.
                        element.elements("CGTransform").forEach(element::remove);
                    }
                    // 设置脱敏后的字体
                    element.addAttribute("Font",fontId);
                }
            }
        });
    }

    /**
     * 获取 ofd内部文档的文件的相对地址
     *
     * @param parentXmlPath     父级的文件位置
     * @param relativePath      子级的相对路径
     * @return String
     */
    private String getXmlFileAbsPath(String parentXmlPath, String relativePath) {
        // Resolves an entry path inside the zip: ("Doc_0/Document.xml",
        // "Pages/Page_0/Content.xml") gives "Doc_0/Pages/Page_0/Content.xml", and a leading "/" is
        // stripped, as in "/Doc_0/Res/a.png" → "Doc_0/Res/a.png"; the parent must contain "/".
        String parentPathPrefix = parentXmlPath.substring(0, parentXmlPath.lastIndexOf("/"));
        if(relativePath.startsWith("/")) {
            // 如果 relativePath 以 / 开头，去掉 / 以对应 zip 中的相对路径
            relativePath = relativePath.substring(1);
        } else {
            // 将父级文件路径前缀和 相对路径进行拼接 OFD压缩文件的相对路径都是不加 / 开头的
            relativePath = parentPathPrefix + "/" + relativePath;
        }
        return relativePath;
    }

    /**
     * 通过 Document.xml 中 CustomTags 引用的 CustomTags.xml，
     * 找到各自定义标签中 ObjectRef 引用的绘制对象 ID
     *
     * @param fileName 文档.xml文件相对位置
     * @param document 文档.xml的dom4j对象
     * @param tempFilePath 文档临时文件路径
     * @return Map<String, List<Long>>
     * @throws Exception e
     */
    private Map<String, List<Long>> getTagNameMapByDocIndex(String fileName, Document document, String tempFilePath) throws Exception {
        // Follows Document.xml's CustomTags text to the CustomTags file, then each CustomTag's
        // FileLoc, resolved relative to that file, to the tag files whose ObjectRef elements are
        // collected.
        Map<String, List<Long>> resultMap = new HashMap<>();
        Element customTagsEle = document.getRootElement().element("CustomTags");
        if (null == customTagsEle){
            return resultMap;
        }
        // 拿到CustomTags.xml 相对路径, 并获取CustomTags.xml 的绝对路径
        String customTagsXmlPath = getXmlFileAbsPath(fileName, customTagsEle.getText());
        // 获取 CustomTags.xml 的文件流
        byte[] customTagsXmlBytes = ZipUtil.getBytesByBytesAndFileName(tempFilePath, customTagsXmlPath);
        // A missing CustomTags entry, like a missing tag file below, yields an empty or partial
        // map instead of an error.
        if (null == customTagsXmlBytes){
            return resultMap;
        }
        Document customTagsXmlDoc = SignDomUtil.parseText(new String(customTagsXmlBytes, StandardCharsets.UTF_8));
        List<Element> customTagEleList = customTagsXmlDoc.getRootElement().elements("CustomTag");
        if (null == customTagEleList || customTagEleList.size() < 1){
            return resultMap;
        }else {
            // 收集 ObjectRef 元素
            List<Element> objectRefList = new ArrayList<>();
            for (Element element : customTagEleList) {
                // Each CustomTag must have a FileLoc child.
                String customTagXmlPath = element.element("FileLoc").getText();
                String customTagXmlAbsPath = getXmlFileAbsPath(customTagsXmlPath, customTagXmlPath);
                byte[] customTagXmlBytes = ZipUtil.getBytesByBytesAndFileName(tempFilePath, customTagXmlAbsPath);
                if (null == customTagXmlBytes){
                    continue;
                }
                Document customTagXmlDoc = SignDomUtil.parseText(new String(customTagXmlBytes, StandardCharsets.UTF_8));
                // Gathers ObjectRef elements from all tag files into one list before grouping.
                getObjectRefEleByRootElement(customTagXmlDoc.getRootElement(),objectRefList);
            }
            if(objectRefList.size() > 0){
                objectRefList.forEach(ref -> {
                    // The key is the ObjectRef's parent element name and the value its numeric
                    // text: <Name><ObjectRef>15</ObjectRef></Name> adds 15 under "Name".
                    String key = ref.getParent().getName();
                    Long value = Long.valueOf(ref.getText());
                    List<Long> idList = resultMap.computeIfAbsent(key, k -> new ArrayList<>());
                    idList.add(value);
                });
                return resultMap;
            }

        }
        return resultMap;
    }

    /**
     * 根据根节点获取 ObjectRef 标签集合，用于获取对应TextObject 标签的 ID属性
     *
     * @param rootElement 根节点
     * @param objectRefList 待写入的 元素集合
     */
    private void getObjectRefEleByRootElement(Element rootElement, List<Element> objectRefList) {
        // Recursive search that collects ObjectRef elements at any depth but does not search
        // inside them.
        List<Element> children = rootElement.elements();
        for (Element child : children) {
            if ("ObjectRef".equals(child.getName())){
                objectRefList.add(child);
            } else {
                getObjectRefEleByRootElement(child, objectRefList);
            }
        }
    }

    /**
     * 检查OFD文件是否加密
     *
     * @param fileName
     * @param cookieStr
     * @return XMLResult
     * @throws Exception
     */
    public XMLResult checkOFDFileIsEncrypted(String fileName, String cookieStr) throws Exception {
        boolean checkResult = false;
        XMLResult result = new XMLResult();
        EHcacheUtil ehcacheUtil = EHcacheUtil.getInstance();
        if (fileAccessInterface != null) {
            // Copies the package as openFile does but caches neither a session nor the file-ID
            // path, so each check without a usable cached path copies again.
            fileName = AESUtil.aesDecrypt(fileName, AES_KEY);
            // cookieStr 可能为明文也可能为密文
            try {
                cookieStr = AESUtil.aesDecrypt(cookieStr, AES_KEY);
            } catch (Exception ignored) {

            }
            if (StringUtils.isBlank(fileName)) {
                throw new RuntimeException("文件名解密失败！");
            }
            String uid = UUID.randomUUID().toString().replaceAll("-","");
            String tempFilePath = Constants.OFD_TEMP_PATH+uid+"/"+uid+".ofd";
            FileType fileType = fileAccessInterface.getFileType(fileName, cookieStr);
            String fileID = fileAccessInterface.getFileID(fileName, cookieStr);
            if(fileID != null){
                String filePath = (String)ehcacheUtil.get(OFDCache.getOFDFileIDKey(fileID));
                if(StringUtils.isNotBlank(filePath) && Files.exists(Paths.get(filePath))){
                    tempFilePath = filePath;
                } else {
                    tempFilePath = getTempFilePath(fileName, cookieStr, uid, tempFilePath, fileType);
                }
            } else {
                tempFilePath = getTempFilePath(fileName, cookieStr, uid, tempFilePath, fileType);
            }
            // The package counts as encrypted only when Encryptions.xml exists, is longer than one
            // byte and its root has an EncryptInfo child.
            byte[] encryptBytes = ZipUtil.getBytesByBytesAndFileName(tempFilePath, "Encryptions.xml");
            if(encryptBytes != null && encryptBytes.length > 1){
                Document encryptDocument = SignDomUtil.parseText(new String(encryptBytes, StandardCharsets.UTF_8));
                checkResult = encryptDocument.getRootElement().element("EncryptInfo") != null;
            }
            // The answer is the encrypted string "true" or "false" with its UTF-8 length.
            result.setFileLength("" + (""+checkResult).getBytes(StandardCharsets.UTF_8).length);
            result.setText(AESUtil.aesEncrypt("" + checkResult, AES_KEY));
            return result;
        } else {
            throw new RuntimeException("必须实现[" + "FileAccessInterface" + "]接口");
        }
    }

    /**
     * 获取文件流
     *
     * @param fileName
     * @param response
     * @return XMLResult
     */
    public XMLResult getFileStream(String fileName, HttpServletResponse response) {
        // Streams a host file to the HTTP response through a temporary .mp4 copy; fileName is
        // passed to the host as given, without decryption, and the cookie as null.
        String uid = UUID.randomUUID().toString().replaceAll("-","");
        String tempFilePath = Constants.OFD_TEMP_PATH+uid+"/"+uid+".mp4";
        InputStream fileInputStream = null;
        FileOutputStream tempFileOutputStream = null;
        try {
            fileInputStream = fileAccessInterface.openFileStream(fileName, null);
            Files.createDirectories(Paths.get(Constants.OFD_TEMP_PATH + uid));
            tempFileOutputStream = new FileOutputStream(new File(tempFilePath));
            byte[] buf = new byte[512 * 1024];
            int l;
            while ((l = fileInputStream.read(buf)) != -1) {
                tempFileOutputStream.write(buf, 0, l);
                tempFileOutputStream.flush();
            }
            // FileUtil.downloadFile writes the copied temp file to the response.
            FileUtil.downloadFile(response, tempFilePath);
        }catch (FileNotFoundException e){
            throw new RuntimeException(e);
        }catch (IOException e){
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(tempFileOutputStream);
            IOUtils.closeQuietly(fileInputStream);
        }
        // The content goes out through the response, so the method returns null after a successful
        // copy; I/O failures are rethrown as RuntimeException.
        return null;
    }
}
