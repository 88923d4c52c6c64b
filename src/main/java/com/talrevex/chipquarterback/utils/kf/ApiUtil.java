/*
 * Builds and sends signed, encrypted requests to the app's server. Each request builder fills a
 * request object with the device token, the device UUID and request-specific values, passing each
 * value through one SecurityUtil and finishing with appendAndHash on the endpoint name from string
 * resources to set the checksum. The object's JSON is encrypted with the endpoint name, then
 * posted to the server_domain resource along with that name as "txid". Results reach the caller's
 * OnHttpApiFinishListener. Favourite commits are handed to FavoriteUtil instead.
 */
package com.talrevex.chipquarterback.utils.kf;

import android.content.Context;

import com.google.gson.Gson;
import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.result.ItemResultAppVersion;
import com.talrevex.chipquarterback.domain.result.ItemResultMember;
import com.talrevex.chipquarterback.domain.result.ItemResultSandPool;
import com.talrevex.chipquarterback.domain.result.ItemResultType;
import com.talrevex.chipquarterback.utils.FavoriteUtil;
import com.talrevex.chipquarterback.utils.http.HttpApiUtil;
import com.project.util.Utils;
import com.project.util.http.RequestParams;

import java.lang.reflect.Type;

public class ApiUtil {
    public static void queryAdmin(Context context, HttpApiUtil.OnHttpApiFinishListener onHttpApiFinishListener) {
        String string = context.getString(R.string.api_query_admin);
        SecurityUtil securityUtil = new SecurityUtil();
        ItemResultMember itemResultMember = new ItemResultMember();
        itemResultMember.deviceToken = securityUtil.append(AppUtil.getFcmToken());
        itemResultMember.deviceUUID = securityUtil.append(Utils.getDeviceUuid(context));
        // The literal "A" goes through SecurityUtil but is stored in no field of the request, so
        // it affects only the checksum value.
        securityUtil.append("A");
        itemResultMember.memberToken = securityUtil.append(AppUtil.getMemberToken(context));
        // The endpoint name is the last checksum input and, in postDataWithFlag, also the second
        // argument to encrypt and the txid, so all three depend on this one resource.
        itemResultMember.checksum = securityUtil.appendAndHash(string);
        postData(context, string, new Gson().toJson(itemResultMember), onHttpApiFinishListener);
    }

    public static void buy(Context context, String memberToken, String buyType, String id, HttpApiUtil.OnHttpApiFinishListener onHttpApiFinishListener) {
        String string = context.getString(R.string.api_buy);
        SecurityUtil securityUtil = new SecurityUtil();
        ItemResultType itemResultType = new ItemResultType();
        itemResultType.deviceToken = securityUtil.append(AppUtil.getFcmToken());
        itemResultType.deviceUUID = securityUtil.append(Utils.getDeviceUuid(context));
        // Same sequence as queryAdmin, with the purchase type and id appended after the member
        // token; reordering these append calls changes what goes into the checksum.
        securityUtil.append("A");
        itemResultType.memberToken = securityUtil.append(memberToken);
        itemResultType.type = securityUtil.append(buyType);
        itemResultType.id = securityUtil.append(id);
        itemResultType.checksum = securityUtil.appendAndHash(string);
        postData(context, string, new Gson().toJson(itemResultType), onHttpApiFinishListener);
    }

    public static void commitFavourite(Context context, String memberToken, HttpApiUtil.OnHttpApiFinishListener onHttpApiFinishListener) {
        context.getString(R.string.api_favourite_commit);
        new SecurityUtil();
        new ItemResultSandPool();
        AppUtil.prepare();
        // The upload goes through FavoriteUtil using the group pools held in AppApplication, and
        // the caller's listener is passed straight through to it, after AppUtil.prepare() runs.
        new FavoriteUtil(context).commitGroupPools(AppApplication.itemGroupPools, onHttpApiFinishListener);
    }

    public static void forceUpdateApp(Context context, HttpApiUtil.OnHttpApiFinishListener onHttpApiFinishListener) {
        HttpApiUtil httpApiUtil = new HttpApiUtil(context);
        String string = context.getString(R.string.api_forcibly_update_app);
        SecurityUtil securityUtil = new SecurityUtil();
        ItemResultAppVersion itemResultAppVersion = new ItemResultAppVersion();
        // The version sent is a fixed literal and is the first value appended here, ahead of the
        // device token, unlike the other builders in this class.
        itemResultAppVersion.deviceVersion = securityUtil.append("1.17.1.1");
        itemResultAppVersion.deviceToken = securityUtil.append(AppUtil.getFcmToken());
        itemResultAppVersion.deviceUUID = securityUtil.append(Utils.getDeviceUuid(context));
        securityUtil.append("A");
        itemResultAppVersion.checksum = securityUtil.appendAndHash(string);
        RequestParams requestParams = new RequestParams();
        // This request is assembled inline rather than through postDataWithFlag, so it is sent
        // with sendRequest(domain, params, true, false) instead of sendRequestWithCallbacks.
        requestParams.add("data", SecurityUtil.encrypt(new Gson().toJson(itemResultAppVersion), string));
        requestParams.add("txid", string);
        httpApiUtil.setFinishListener(onHttpApiFinishListener);
        httpApiUtil.sendRequest(context.getString(R.string.server_domain), requestParams, true, false);
    }

    /**
     * Fixes the flag to true; queryAdmin, buy and getPoint all send through here.
     */
    private static void postData(Context context, String txid, String json, HttpApiUtil.OnHttpApiFinishListener onHttpApiFinishListener) {
        postDataWithFlag(context, txid, json, onHttpApiFinishListener, true);
    }

    private static void postDataWithFlag(Context context, String txid, String json, HttpApiUtil.OnHttpApiFinishListener onHttpApiFinishListener, boolean flag) {
        HttpApiUtil httpApiUtil = new HttpApiUtil(context);
        RequestParams requestParams = new RequestParams();
        // The plain JSON is never sent. Only its encrypted form goes out, with the txid as the
        // second argument to encrypt, and the same txid is also sent in clear.
        requestParams.add("data", SecurityUtil.encrypt(json, txid));
        requestParams.add("txid", txid);
        httpApiUtil.setFinishListener(onHttpApiFinishListener);
        httpApiUtil.sendRequestWithCallbacks(context.getString(R.string.server_domain), requestParams, flag, false, true);
    }

    public static void getPoint(Context context, String memberToken, Type type, HttpApiUtil.OnHttpApiFinishListener onHttpApiFinishListener) {
        // Passing String.class selects api_get_point, and any other Type, such as a list type,
        // selects api_get_point_list. The Type is used only to pick the endpoint, which then flows
        // into the checksum and txid.
        String string = context.getString(type == String.class ? R.string.api_get_point : R.string.api_get_point_list);
        SecurityUtil securityUtil = new SecurityUtil();
        ItemResultMember itemResultMember = new ItemResultMember();
        itemResultMember.deviceToken = securityUtil.append(AppUtil.getFcmToken());
        itemResultMember.deviceUUID = securityUtil.append(Utils.getDeviceUuid(context));
        securityUtil.append("A");
        itemResultMember.memberToken = securityUtil.append(memberToken);
        itemResultMember.checksum = securityUtil.appendAndHash(string);
        postData(context, string, new Gson().toJson(itemResultMember), onHttpApiFinishListener);
    }
}
