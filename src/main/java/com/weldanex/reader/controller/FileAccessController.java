/*
 * Exposes the reader's file-session operations over HTTP under /fs: open, read, digest, write,
 * save, close, download, seal listing and signing, sign progress, keep-alive, encryption check and
 * ticket streaming. Each handler checks its required inputs, hands the work to
 * FileAccessServiceSupport and wraps the returned XMLResult in a ResponseEntity. Most handlers
 * share one convention: missing input and RuntimeExceptions give 201 with an encrypted message,
 * and other exceptions give 500. The uid returned by open is passed back by later calls to
 * identify the session. When a PermFileAccessInterfaceImpl bean exists, downloadFile also applies
 * print permission and per-user watermark settings.
 */
package com.weldanex.reader.controller;

import com.weldanex.api.dto.FileAccessTicket;
import com.weldanex.reader.constants.Constants;
import com.weldanex.reader.model.sign.SignInfo;
import com.weldanex.reader.service.FileAccessServiceSupport;
import com.weldanex.reader.service.ITicketService;
import com.weldanex.reader.service.PermFileAccessInterfaceImpl;
import com.weldanex.reader.util.AESUtil;
import com.weldanex.reader.util.SystemUtil;
import com.weldanex.reader.util.UidUtil;
import com.weldanex.reader.util.XMLResult;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController("fileAccessController")
@RequestMapping("/fs")
public class FileAccessController {

    private static final Logger logger = LoggerFactory.getLogger(FileAccessController.class);

    /**
     * Every endpoint delegates its actual work to this service; the controller itself holds no
     * session state.
     */
    @Autowired
    private FileAccessServiceSupport fileAccessService;

    /**
     * Optional bean, so it is null when no permission implementation is registered. Every use
     * below checks for null first and falls back to the default watermark.
     */
    @Autowired(required = false)
    private PermFileAccessInterfaceImpl permFileAccessInterface;

    @Autowired
    private ITicketService ticketService;

    /**
     * Written into the fk field of a successful open result. It falls back to "1" when the
     * property is not set.
     */
    @Value("${license.code:1}")
    private String licenseCode;
    /**
     * 文件打开
     */
    @RequestMapping(value = "/open", method = RequestMethod.POST, produces = {MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<Object> openFile(@RequestParam(value = "c", required = false) String cookie,
                                           @RequestParam(value = "f", required = true) String fileName, HttpServletRequest request) throws Exception {
        // The fallback result carries SystemUtil.c in fk; only a successful open replaces it, with
        // licenseCode.
        XMLResult resultXML = new XMLResult();
        resultXML.setFk(SystemUtil.c);
        // Unlike the other endpoints, open reports bad input and failures as 200 with an empty
        // fileLength rather than 201 or 500, so clients must inspect the body.
        if (StringUtils.isBlank(fileName)) {
            resultXML.setFileLength("");
            return new ResponseEntity<Object>(resultXML, HttpStatus.OK);
        }
        try {
            XMLResult openResult = fileAccessService.openFile(fileName, cookie);
            // A null result from the service falls through to the final return, which yields the
            // same empty fallback as a failure but without fileLength set.
            if(null!=openResult){
                openResult.setFk(licenseCode);
                return new ResponseEntity<Object>(openResult, HttpStatus.OK);
            }
        } catch (RuntimeException re) {
            logger.error("文件打开异常",re);
            resultXML.setFileLength("");
            return new ResponseEntity<Object>(resultXML, HttpStatus.OK);
        } catch (Exception e) {
            logger.error("文件打开异常",e);
            resultXML.setFileLength("");
            return new ResponseEntity<Object>(resultXML, HttpStatus.OK);
        }
        return new ResponseEntity<Object>(resultXML, HttpStatus.OK);
    }


    /**
     * 文件获取
     */
    @RequestMapping(value = "/read", method = RequestMethod.POST, produces = {MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<Object> readFile(@RequestParam("u") String uid,
                                           @RequestParam(value = "c", required = false) String cookie,
                                           @RequestParam("f") String fileName, @RequestParam(value = "o", required = false) String origin) {
        // The blank check runs on the value returned by UidUtil.fixTheBlankSpace, not on the raw
        // parameter.
        uid = UidUtil.fixTheBlankSpace(uid);
        XMLResult resultXML = new XMLResult();
        if (StringUtils.isBlank(fileName) || StringUtils.isBlank(uid)) {
            resultXML.setText("必要参数不可为空！");
            setXMLResult(resultXML);
            // 201 here marks a rejected request, not a created resource. setXMLResult has already
            // set fileLength and encrypted the message text.
            return new ResponseEntity<Object>(resultXML, HttpStatus.CREATED);
        }
        try {
            // On success the service result is returned unchanged; setXMLResult is applied only to
            // error messages built here.
            resultXML = fileAccessService.readFile(uid, fileName, cookie, origin);
            return new ResponseEntity<Object>(resultXML, HttpStatus.OK);
        } catch (RuntimeException re) {
            logger.error("文件获取异常",re);
            resultXML.setText(re.getMessage());
            setXMLResult(resultXML);
            return new ResponseEntity<Object>(resultXML, HttpStatus.CREATED);
        } catch (Exception e) {
            logger.error("文件获取异常",e);
            resultXML.setText(e.getMessage());
            setXMLResult(resultXML);
            return new ResponseEntity<Object>(resultXML, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 摘要信息获取
     */
    @RequestMapping(value = "/digest", method = RequestMethod.POST, produces = {MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<Object> digest(@RequestParam("u") String uid, @RequestParam("m") String method,
                                         @RequestParam("d") String docIndex, @RequestParam(value = "c", required = false) String cookieStr) {
        uid = UidUtil.fixTheBlankSpace(uid);
        XMLResult resultXML = new XMLResult();
        // Only uid is checked here; m and d are required request parameters, so Spring rejects
        // requests missing them before this method runs.
        if (StringUtils.isBlank(uid)) {
            resultXML.setText("必要参数不可为空！");
            setXMLResult(resultXML);
            return new ResponseEntity<Object>(resultXML, HttpStatus.CREATED);
        }
        try {
            resultXML = fileAccessService.getFileDigestList(uid,cookieStr,method,docIndex);
            return new ResponseEntity<Object>(resultXML, HttpStatus.OK);
        } catch (RuntimeException re) {
            logger.error("文件摘要异常",re);
            resultXML.setText(re.getMessage());
            setXMLResult(resultXML);
            return new ResponseEntity<Object>(resultXML, HttpStatus.CREATED);
        } catch (Exception e) {
            logger.error("文件摘要异常",e);
            resultXML.setText(e.getMessage());
            setXMLResult(resultXML);
            return new ResponseEntity<Object>(resultXML, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 文件写入
     */
    @RequestMapping(value = "/write", method = RequestMethod.POST, produces = {MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<Object> writeFile(@RequestParam("u") String uid, @RequestParam("f") String fileName,
                                            @RequestParam(value = "c", required = false) String cookie,
                                            @RequestParam(value = "v", required = false) String fileInfo,
                                            @RequestPart(value = "file", required = false) MultipartFile file) {
        uid = UidUtil.fixTheBlankSpace(uid);
        XMLResult resultXML = new XMLResult();
        // Content may arrive as the text parameter v or as the multipart part file, and at least
        // one must be present. For example, u="x", f="a.ofd" with neither v nor file is rejected
        // with 201.
        if (StringUtils.isBlank(uid) || (StringUtils.isBlank(fileInfo) && null == file) || StringUtils.isBlank(fileName)) {
            resultXML.setText("必要参数不可为空！");
            setXMLResult(resultXML);
            return new ResponseEntity<Object>(resultXML, HttpStatus.CREATED);
        }
        try {
            resultXML = fileAccessService.writeFile(uid, fileName, fileInfo, cookie, file);
            return new ResponseEntity<Object>(resultXML, HttpStatus.OK);
        } catch (RuntimeException re) {
            logger.error("文件写入异常",re);
            resultXML.setText(re.getMessage());
            setXMLResult(resultXML);
            return new ResponseEntity<Object>(resultXML, HttpStatus.CREATED);
        } catch (Exception e) {
            logger.error("文件写入异常",e);
            resultXML.setText(e.getMessage());
            setXMLResult(resultXML);
            return new ResponseEntity<Object>(resultXML, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 文件保存
     */
    @RequestMapping(value = "/save", method = RequestMethod.POST, produces = {MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<Object> saveFile(@RequestParam("u") String uid) {
        uid = UidUtil.fixTheBlankSpace(uid);
        XMLResult resultXML = new XMLResult();
        if (StringUtils.isBlank(uid)) {
            resultXML.setText("必要参数不可为空！");
            setXMLResult(resultXML);
            return new ResponseEntity<Object>(resultXML, HttpStatus.CREATED);
        }
        try {
            resultXML = fileAccessService.saveFile(uid);
            return new ResponseEntity<Object>(resultXML, HttpStatus.OK);
        } catch (RuntimeException re) {
            logger.error("文件保存异常",re);
            resultXML.setText(re.getMessage());
            setXMLResult(resultXML);
            return new ResponseEntity<Object>(resultXML, HttpStatus.CREATED);
        } catch (Exception e) {
            logger.error("文件保存异常",e);
            resultXML.setText(e.getMessage());
            setXMLResult(resultXML);
            return new ResponseEntity<Object>(resultXML, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 文件关闭
     */
    @RequestMapping(value = "/close", method = RequestMethod.POST, produces = {MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<Object> closeFile(@RequestParam("u") String uid) {
        uid = UidUtil.fixTheBlankSpace(uid);
        XMLResult resultXML = new XMLResult();
        if (StringUtils.isBlank(uid)) {
            resultXML.setText("必要参数不可为空！");
            setXMLResult(resultXML);
            return new ResponseEntity<Object>(resultXML, HttpStatus.CREATED);
        }
        try {
            // The service returns nothing here, so a successful close answers 200 with an empty
            // XMLResult.
            fileAccessService.closeFile(uid, true);
        } catch (Exception e) {
            logger.error("文件关闭异常",e);
            resultXML.setText(e.getMessage());
            setXMLResult(resultXML);
            return new ResponseEntity<Object>(resultXML, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<Object>(resultXML, HttpStatus.OK);
    }

    /**
     * 文件下载
     */
    @RequestMapping(value = "/download", method = RequestMethod.POST, produces = {MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<Object> download(@RequestParam("u") String uid, HttpServletRequest request) {
        uid = UidUtil.fixTheBlankSpace(uid);
        XMLResult resultXML = new XMLResult();
        if (StringUtils.isBlank(uid)) {
            resultXML.setText("必要参数不可为空！");
            setXMLResult(resultXML);
            return new ResponseEntity<Object>(resultXML, HttpStatus.CREATED);
        }
        try {
            // The full request URL is passed to the service along with uid.
            resultXML = fileAccessService.downloadFile(uid, request.getRequestURL().toString());
            return new ResponseEntity<Object>(resultXML, HttpStatus.OK);
        } catch (RuntimeException re) {
            logger.error("文件获取异常",re);
            resultXML.setText(re.getMessage());
            setXMLResult(resultXML);
            return new ResponseEntity<Object>(resultXML, HttpStatus.CREATED);
        } catch (Exception e) {
            logger.error("文件获取异常",e);
            resultXML.setText(e.getMessage());
            setXMLResult(resultXML);
            return new ResponseEntity<Object>(resultXML, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 原始文件下载
     */
    @RequestMapping("/downloadFile")
    public ResponseEntity<FileSystemResource> downloadFile(@RequestParam("u") String uid,
            @RequestParam(value = "userId", required = false) String userId,
            @RequestParam(value = "docId", required = false) String docId) {
        uid = UidUtil.fixTheBlankSpace(uid);
        // Permission lookup runs only when the permission bean exists and the caller left out
        // userId or docId.
        if (null != permFileAccessInterface && (null == userId || null == docId)) {
            // 未传 userId/docId 时按会话补齐：文档为打开的文件名；
            // 以票据打开的，取该票据（失效时抛出）的文档、用户与权限
            String openedFileName = fileAccessService.getOpenedFileName(uid);
            // isTicket decides whether the opened name is a ticket; only then is the ticket
            // fetched and its permission context cached for the checks below.
            FileAccessTicket ticket = permFileAccessInterface.isTicket(openedFileName)
                    ? ticketService.getTicket(openedFileName) : null;
            if (null != ticket) {
                permFileAccessInterface.cacheTicketPermContext(ticket);
            }
            // docId falls back to the caller's value, then the ticket's docId, then the opened
            // file name. userId falls back to the ticket's userId only when a ticket exists.
            // Example: no ticket, opened file "a.ofd", no params gives docId "a.ofd" and userId
            // null, so the print check and per-user watermark are skipped and
            // UidUtil.getWaterMarkCfg() is used.
            docId = null != docId ? docId : null != ticket ? ticket.getDocId() : openedFileName;
            userId = null != userId || null == ticket ? userId : ticket.getUserId();
        }
        if (null != permFileAccessInterface && null != userId && null != docId) {
            // A denied print permission ends the request with a bare 403 before any file is read.
            if (!permFileAccessInterface.isPrintEnabled(docId, userId)) {
                logger.warn("打印权限拒绝: docId={}, userId={}", docId, userId);
                return new ResponseEntity<>(HttpStatus.FORBIDDEN);
            }
        }
        Map<String, String> waterMarkCfg;
        // The per-user watermark config is used only when the same three conditions as the print
        // check hold.
        if (null != permFileAccessInterface && null != userId && null != docId) {
            waterMarkCfg = permFileAccessInterface.getWatermarkConfig(docId, userId);
        } else {
            waterMarkCfg = UidUtil.getWaterMarkCfg();
        }
        // The five watermark settings are passed as strings by key, and a key missing from the map
        // arrives as null.
        return fileAccessService.downloadRealFile(uid, waterMarkCfg.get("useWatermark"),
                waterMarkCfg.get("text"), waterMarkCfg.get("fontSize"),
                waterMarkCfg.get("ifRotation"), waterMarkCfg.get("rotation"));
    }

    /**
     * 获取签章类型列表
     */
    @RequestMapping(value = "/oesList", method = RequestMethod.POST, produces = {MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<Object> oesList(@RequestParam("u") String uid, @RequestParam("c") String cookieStr) {
        // Unlike most endpoints, c is required here and in sealList, so Spring rejects requests
        // that lack it.
        uid = UidUtil.fixTheBlankSpace(uid);
        XMLResult resultXML = new XMLResult();
        if (StringUtils.isBlank(uid)) {
            resultXML.setText("必要参数不可为空！");
            setXMLResult(resultXML);
            return new ResponseEntity<Object>(resultXML, HttpStatus.CREATED);
        }
        try {
            resultXML = fileAccessService.getOESList(uid,cookieStr);
            return new ResponseEntity<Object>(resultXML, HttpStatus.OK);
        } catch (Exception e) {
            logger.error("签章类型获取异常",e);
            resultXML.setText(e.getMessage());
            setXMLResult(resultXML);
            return new ResponseEntity<Object>(resultXML, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 获取签章列表
     */
    @RequestMapping(value = "/sealList", method = RequestMethod.POST, produces = {MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<Object> sealList(@RequestParam("u") String uid, @RequestParam("sp") String sp,
                                           @RequestParam("c") String cookieStr, HttpServletResponse response) {
        uid = UidUtil.fixTheBlankSpace(uid);
        XMLResult resultXML = new XMLResult();
        if (StringUtils.isBlank(uid)) {
            resultXML.setText("必要参数不可为空！");
            setXMLResult(resultXML);
            return new ResponseEntity<Object>(resultXML, HttpStatus.CREATED);
        }
        try {
            resultXML = fileAccessService.getSealList(uid,sp, cookieStr);
            return new ResponseEntity<Object>(resultXML, HttpStatus.OK);
        } catch (Exception e) {
            logger.error("签章列表获取异常",e);
            resultXML.setText(e.getMessage());
            setXMLResult(resultXML);
            return new ResponseEntity<Object>(resultXML, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 签章
     */
    @RequestMapping(value = "/signSeal", method = RequestMethod.POST, produces = {MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<Object> signSeal(SignInfo signInfo, HttpServletResponse response) {
        XMLResult resultXML = new XMLResult();
        // SignInfo is bound from the request parameters. validParams decides which fields are
        // required.
        if (null == signInfo || !signInfo.validParams()) {
            resultXML.setText("必要参数不可为空！");
            setXMLResult(resultXML);
            return new ResponseEntity<Object>(resultXML, HttpStatus.CREATED);
        }
        try {
            // Any failure during signing, runtime or not, is returned as 500.
            resultXML = fileAccessService.signSealByJit(signInfo);
            return new ResponseEntity<Object>(resultXML, HttpStatus.OK);
        } catch (Exception e) {
            logger.error("签章异常",e);
            resultXML.setText(e.getMessage());
            setXMLResult(resultXML);
            return new ResponseEntity<Object>(resultXML, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 签章进度查询
     */
    @RequestMapping(value = "/signProgress", method = RequestMethod.POST, produces = {MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<Object> signProgress(@RequestParam("u") String uid, @RequestParam("t") String taskId,
                                               HttpServletResponse response) {
        uid = UidUtil.fixTheBlankSpace(uid);
        XMLResult resultXML = new XMLResult();
        if (StringUtils.isBlank(uid) || StringUtils.isBlank(taskId)) {
            resultXML.setText("必要参数不可为空！");
            setXMLResult(resultXML);
            return new ResponseEntity<Object>(resultXML, HttpStatus.CREATED);
        }
        try {
            resultXML = fileAccessService.signProgress(uid, taskId);
            return new ResponseEntity<Object>(resultXML, HttpStatus.OK);
        } catch (Exception e) {
            logger.error("签章进度查询异常",e);
            // A failed progress query is reported as an ordinary result whose text is the ERROR
            // sign status value, with 201. A polling client therefore sees a terminal status
            // instead of a server error.
            resultXML.setText("" + Constants.SignStatus.ERROR.getValue());
            setXMLResult(resultXML);
            return new ResponseEntity<Object>(resultXML, HttpStatus.CREATED);
        }
    }

    /**
     * 拖延文件会话有效期
     */
    @RequestMapping(value = "/interval", method = RequestMethod.POST, produces = {MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<Object> interval(@RequestParam("u") String uid) {
        uid = UidUtil.fixTheBlankSpace(uid);
        XMLResult resultXML = new XMLResult();
        if (StringUtils.isBlank(uid)) {
            resultXML.setText("必要参数不可为空！");
            setXMLResult(resultXML);
            return new ResponseEntity<Object>(resultXML, HttpStatus.CREATED);
        }
        try {
            resultXML = fileAccessService.intervalFile(uid);
            return new ResponseEntity<Object>(resultXML, HttpStatus.OK);
        } catch (Exception e) {
            logger.error("保持文件活动状态异常",e);
            resultXML.setText(e.getMessage());
            setXMLResult(resultXML);
            return new ResponseEntity<Object>(resultXML, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 文件校验
     */
    @RequestMapping(value = "/isEncrypted", method = RequestMethod.POST, produces = {MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<Object> isEncrypted(@RequestParam(value = "c", required = false) String cookie,
                                              @RequestParam("f") String fileName) throws Exception {
        XMLResult resultXML = new XMLResult();
        // Blank input gives 200 with an empty fileLength, while a service failure gives 201 with
        // the same body.
        if (StringUtils.isBlank(fileName)) {
            resultXML.setFileLength("");
            return new ResponseEntity<Object>(resultXML, HttpStatus.OK);
        }
        try {
            resultXML = fileAccessService.checkOFDFileIsEncrypted(fileName,cookie);
            return new ResponseEntity<Object>(resultXML, HttpStatus.OK);
        } catch (Exception e) {
            logger.error("文件校验异常",e);
            resultXML.setFileLength("");
            return new ResponseEntity<Object>(resultXML, HttpStatus.CREATED);
        }
    }

    /**
     * 通过ticket获取ofd文件流
     */
    @GetMapping("/getFileStream")
    public ResponseEntity<Object> getFileStream(@RequestParam(value = "c", required = false) String cookie,
                                           @RequestParam(value = "ticket", required = true) String fileName,
                                           HttpServletRequest request, HttpServletResponse response){
        // The ticket request parameter is bound to fileName and passed to the service together
        // with the servlet response. Whatever the service returns is sent with 200, with no
        // exception handling here.
        XMLResult resultXML = fileAccessService.getFileStream(fileName,response);
        return new ResponseEntity<Object>(resultXML, HttpStatus.OK);
    }

    /**
     * 记录明文字节长度，并将返回文本加密
     */
    private void setXMLResult(XMLResult xmlResult) {
        // Leaves results with null or blank text untouched, so only a non-empty message gets a
        // length and encryption.
        if (null != xmlResult && StringUtils.isNotBlank(xmlResult.getText())) {
            // The length is the plaintext byte count in the platform default charset, taken before
            // encryption. Under UTF-8, "必要参数不可为空！" is 9 characters of 3 bytes each, giving "27".
            xmlResult.setFileLength("" + xmlResult.getText().getBytes().length);
            try {
                // If encryption throws, the stack trace is printed and the text stays plaintext,
                // while fileLength has already been set.
                xmlResult.setText(AESUtil.aesEncrypt(xmlResult.getText(), "1234567887654321"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
