// Stand-in for the certificate library's lib.crypto.codec.Base64Url (not served by any registry):
// URL-safe base64 without padding, from the JDK.
package lib.crypto.codec;

import java.util.Base64;

public class Base64Url {
    public static String encodeToString(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }
}
