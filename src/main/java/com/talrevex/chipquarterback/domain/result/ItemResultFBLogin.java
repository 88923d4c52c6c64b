/*
 * Facebook login fields: fbId, version, name, email, gender and fb_image, on the device fields.
 */
package com.talrevex.chipquarterback.domain.result;

// FB 登入，參數
public class ItemResultFBLogin extends ItemResultBase {
    public String fbId;
    public String version;
    public String name;
    public String email;
    public String gender;
    public String fb_image;
}
