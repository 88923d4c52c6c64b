/*
 * Google login fields: googleId, version, name, email and google_image, on device fields.
 */
package com.talrevex.chipquarterback.domain.result;

// Google 登入，參數
public class ItemResultIGLogin extends ItemResultBase {
    public String googleId;
    public String version;
    public String name;
    public String email;
    public String google_image;
}
