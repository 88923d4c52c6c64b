// Stand-in for the certificate library's asn1.pem.PemRsaUtil (not served by any registry): RSA
// keys as password-encrypted PKCS#8 PEM, PKCS#10 requests, certificate dates and ids, digests.
// The work is done by Bouncy Castle (given as a provider object, so it never clashes with a
// platform provider named "BC") and the JDK.
package asn1.pem;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.io.ByteArrayInputStream;
import java.util.Date;

import lib.crypto.pki.key.DecodedKey;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.PKCS8Generator;

public class PemRsaUtil {
    private static final Provider BC = new BouncyCastleProvider();
    /** Digests by index; the signature algorithm of an index is its digest "withRSA". */
    private static final String[] DIGESTS = {"MD2", "MD5", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512"};

    public static String getSignatureAlgorithm(int index) {
        return DIGESTS[index].replace("-", "") + "withRSA";
    }

    /** A new RSA key of the given size as PKCS#8 PEM, encrypted with the password (AES-256). */
    public String generatePrivateKeyPem(int bits, String password, int format) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(bits);
            KeyPair pair = generator.generateKeyPair();
            JceOpenSSLPKCS8EncryptorBuilder encryptor = new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC).setProvider(BC);
            encryptor.setPassword(password.toCharArray());
            return toPem(new JcaPKCS8Generator(pair.getPrivate(), encryptor.build()));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public DecodedKey decodeKey(String keyPem, String password) {
        try (PEMParser parser = new PEMParser(new StringReader(keyPem))) {
            Object object = parser.readObject();
            if (object instanceof PKCS8EncryptedPrivateKeyInfo) {
                return new DecodedKey(((PKCS8EncryptedPrivateKeyInfo) object).decryptPrivateKeyInfo(
                        new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(BC).build(password.toCharArray())));
            }
            if (object instanceof PrivateKeyInfo) return new DecodedKey((PrivateKeyInfo) object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public PrivateKey toPrivateKey(DecodedKey key) {
        try {
            return new JcaPEMKeyConverter().setProvider(BC).getPrivateKey(key.keyInfo);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** A PKCS#10 request for the subject (e.g. "CN=…"), signed with the key, as PEM. */
    public String signPem(String keyPem, String password, String subject, int algorithm, int format) {
        try {
            DecodedKey key = decodeKey(keyPem, password);
            RSAPrivateCrtKeyParameters rsa = (RSAPrivateCrtKeyParameters) PrivateKeyFactory.createKey(key.keyInfo);
            SubjectPublicKeyInfo publicKey = SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(
                    new RSAKeyParameters(false, rsa.getModulus(), rsa.getPublicExponent()));
            ContentSigner signer = new JcaContentSignerBuilder(getSignatureAlgorithm(algorithm)).setProvider(BC).build(toPrivateKey(key));
            PKCS10CertificationRequest request = new PKCS10CertificationRequestBuilder(new X500Name(subject), publicKey).build(signer);
            return toPem(request);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String toPem(Object object) throws Exception {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(object);
        }
        return out.toString();
    }

    private static X509Certificate certificate(String certPem) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certPem.trim().getBytes(StandardCharsets.US_ASCII)));
    }

    /** The certificate's id: hex SHA-1 of the certificate (DER); "" when there is no certificate. */
    public String getPublicKey(String certPem) {
        try {
            byte[] hash = digest2(certificate(certPem).getEncoded(), 2);
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public Date getNotAfter(String certPem) {
        try {
            return certificate(certPem).getNotAfter();
        } catch (Exception e) {
            return null;
        }
    }

    public Date getNotBefore(String certPem) {
        try {
            return certificate(certPem).getNotBefore();
        } catch (Exception e) {
            return null;
        }
    }

    /** The digest of the given index (see getSignatureAlgorithm). */
    public byte[] digest2(byte[] data, int index) {
        try {
            return MessageDigest.getInstance(DIGESTS[index]).digest(data);
        } catch (Exception e) {
            return null;
        }
    }
}
