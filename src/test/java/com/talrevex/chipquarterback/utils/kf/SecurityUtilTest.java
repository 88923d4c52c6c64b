/*
 * Checks SecurityUtil's round trip between encrypt and decrypt, which are keyed by a txid string,
 * and its checksum, which hashes the appended values in the order they were appended.
 */
package com.talrevex.chipquarterback.utils.kf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** The AES envelope and checksum that every server_domain call carries. */
public class SecurityUtilTest {

    @Test
    public void envelopeRoundTripsUnderTheTxidKeyOnly() throws Exception {
        String body = "{\"account\":\"a1\",\"name\":\"籌碼\"}";
        String sealed = SecurityUtil.encrypt(body, "api_device_login");

        assertNotEquals(body, sealed);
        assertEquals(body, SecurityUtil.decrypt(sealed, "api_device_login"));
        // The same body sealed under a different txid must give different text.
        assertNotEquals(sealed, SecurityUtil.encrypt(body, "api_member_check"));
    }

    @Test
    public void checksumFollowsTheAppendOrder() {
        SecurityUtil first = new SecurityUtil();
        first.append("a1");
        first.append("pw");
        SecurityUtil swapped = new SecurityUtil();
        swapped.append("pw");
        swapped.append("a1");

        assertNotEquals(first.appendAndHash("key"), swapped.appendAndHash("key"));
        // The checksum is expected to be 32 characters long.
        assertEquals(32, first.appendAndHash("key").length());
    }
}
