// Stand-in for the certificate library's lib.crypto.pki.key.DecodedKey (not served by any
// registry): a private key read from PEM, as asn1.pem.PemRsaUtil.decodeKey returns it.
package lib.crypto.pki.key;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

public class DecodedKey {
    public final PrivateKeyInfo keyInfo;

    public DecodedKey(PrivateKeyInfo keyInfo) {
        this.keyInfo = keyInfo;
    }
}
