/*
 * Holds the fixed file, directory and element names used to lay out and find signature data inside
 * an OFD package. It also defines the seal signature type and a callback that supplies a digest
 * function.
 */
package com.weldanex.reader.sign;

import java.security.MessageDigest;

public class SignConstants {

    public static final String OFDFileName = "OFD.xml";
    /**
     * 文档主体DocBody节点别名
     */
    public static final String DocBodyEleName = "DocBody";
    /**
     * 文档树根DocRoot节点别名
     */
    public static final String DocRootEleName = "DocRoot";
    /**
     * 签名列表父节点Signatures别名
     */
    public static final String SignaturesEleName = "Signatures";
    /**
     * Names the signature list file; its root element name is SignaturesEleName.
     */
    public static final String SignaturesFileName = "Signatures.xml";
    public static final String SignsDirName = "Signs";
    public static final String SignatureEleName = "Signature";
    public static final String SignatureFileName = "Signature.xml";
    /**
     * File that holds the raw signature value, kept apart from the XML in SignatureFileName.
     */
    public static final String SignedValueFileName = "SignedValue.dat";
    /**
     * 签章数据文件。
     */
    public static final String SealFileName = "Seal.esl";
    /**
     * 签章数据容器文件夹名称固定前缀
     */
    public static final String SignContainerPrefix = "Sign_";
    /**
     * 签名类型
     */
    public static enum SignType {

        Seal
    }

    /**
     * Supplies a MessageDigest on demand; each implementation decides the algorithm and whether a
     * fresh instance is returned.
     */
    public interface DigestFncProvider {
        MessageDigest getDigestFnc();
    }
}
