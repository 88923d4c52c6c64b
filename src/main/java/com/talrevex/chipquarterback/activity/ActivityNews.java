/*
 * Shows the news list, reloading it every time the screen resumes. onResume first gets an auth
 * token from the application's loader, then calls requestNews with that token as a Bearer header.
 * The listener turns the JSON reply into News objects and passes them to the NewsView on the UI
 * thread.
 */
package com.talrevex.chipquarterback.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.News;
import com.talrevex.chipquarterback.object.news.NewsView;
import com.talrevex.chipquarterback.utils.base.BaseActivity;
import com.talrevex.chipquarterback.utils.http.HttpApiUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityNews extends BaseActivity {

    private NewsView newsView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        newsView = new NewsView(context);
        setContentView(newsView);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The request is chained inside the token callback, so news is fetched only after a token
        // is available.
        AppApplication.owl2AuthLoader.loadAuth(context, token -> {
            requestNews(context, token, (response, apiHttpClient) -> {
                try {
                    // "Data" holds an array of rows, each itself an array whose positions 0 to 4
                    // give id, message, url, source and date-time; a shorter row throws
                    // JSONException and nothing is shown.
                    JSONArray jsonArray = new JSONObject(response).getJSONArray("Data");
                    List<News> newsList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONArray news = jsonArray.getJSONArray(i);
                        News nt = new News();
                        nt.id = news.getString(0);
                        nt.message = news.getString(1);
                        nt.url = news.getString(2);
                        nt.from = news.getString(3);
                        nt.dateTime = news.getString(4);
                        newsList.add(nt);
                    }
                    ((Activity) context).runOnUiThread(() -> showNews(newsList));
                    if (apiHttpClient != null) apiHttpClient.dismissProgress();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        });
    }

    private void showNews(List<News> newsList) {
        newsView.setList(newsList);
    }

    private void requestNews(Context context, String auth, HttpApiUtil.OnHttpApiFinishListener onHttpApiFinishListener) {
        String apiPath = String.format("%s/api/news", context.getString(R.string.owl2_api_domain));
        HttpApiUtil httpApiUtil = new HttpApiUtil(context);
        httpApiUtil.setHeader("Authorization", "Bearer " + auth);
        httpApiUtil.setFinishListener(onHttpApiFinishListener);
        // The final URL has the form domain/api/news/all/2147483647, with Integer.MAX_VALUE
        // written as the last path segment.
        httpApiUtil.sendSimpleRequest(String.format("%s/all/%s", apiPath, Integer.MAX_VALUE), true, false);
    }
}
