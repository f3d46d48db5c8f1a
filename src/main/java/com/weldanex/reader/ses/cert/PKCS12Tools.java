/*
 * Static helpers that read signing material from files: a private key from a PKCS#12 keystore, an
 * X.509 certificate from a certificate file, and the aliases held in a keystore. Each call opens
 * its file afresh and closes the stream before returning.
 */
package com.weldanex.reader.ses.cert;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;

public class PKCS12Tools {

    /**
     * 从PKCS#12文件加载私钥
     */
    public static PrivateKey loadPrivateKey(String p12File, String password, String alias) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream fis = new FileInputStream(p12File)) {
            ks.load(fis, password.toCharArray());
        }
        // The same password unlocks both the keystore and the key entry; getKey returns null for
        // an absent alias, and the cast passes that null through.
        return (PrivateKey) ks.getKey(alias, password.toCharArray());
    }

    /**
     * 从证书文件加载X.509证书
     */
    public static Certificate loadCertificate(String certFile) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        try (InputStream fis = new FileInputStream(certFile)) {
            return cf.generateCertificate(fis);
        }
    }

    /**
     * 列出PKCS12文件中的所有别名
     */
    public static Enumeration<String> listAliases(String p12File, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream fis = new FileInputStream(p12File)) {
            ks.load(fis, password.toCharArray());
        }
        // The enumeration comes from the keystore already loaded into memory, so it stays usable
        // after the stream has closed.
        return ks.aliases();
    }
}
