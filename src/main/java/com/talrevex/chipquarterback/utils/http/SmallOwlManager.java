/*
 * Sends authenticated requests to the Small Owl API through HttpApiUtil, with a "Bearer <token>"
 * Authorization header, to the small_owl_api_server_domain resource plus a path. The caller's
 * listener receives the response.
 */
package com.talrevex.chipquarterback.utils.http;

import android.content.Context;

import com.talrevex.chipquarterback.R;

public class SmallOwlManager {
   private Context context;
   public SmallOwlManager(Context context) {
      super();

      this.context = context;
   }

   /**
    * The URL is domain + path + "/" + data1 + "/" + data2 with no encoding. Path "/p" with "x" and
    * "y" gives domain/p/x/y.
    */
   public void requestData(String authToken, String path, String data1,
                           String data2, HttpApiUtil.OnHttpApiFinishListener onHttpApiFinishListener) {
      HttpApiUtil httpApiUtil = new HttpApiUtil(context);
      httpApiUtil.setHeader("Authorization", "Bearer " + authToken);
      httpApiUtil.setFinishListener(onHttpApiFinishListener);

      httpApiUtil.sendSimpleRequest(context.getString(R.string.small_owl_api_server_domain) + path
         + "/" + data1 + "/" + data2, true, false);
   }

   public void requestPath(String authToken, String path, HttpApiUtil.OnHttpApiFinishListener onHttpApiFinishListener) {
      HttpApiUtil httpApiUtil = new HttpApiUtil(context);
      httpApiUtil.setHeader("Authorization", "Bearer " + authToken);
      httpApiUtil.setFinishListener(onHttpApiFinishListener);

      httpApiUtil.sendSimpleRequest(context.getString(R.string.small_owl_api_server_domain) + path, true, false);
   }
}
