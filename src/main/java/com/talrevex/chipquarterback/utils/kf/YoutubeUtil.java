package com.talrevex.chipquarterback.utils.kf;

import android.net.Uri;

public class YoutubeUtil {

    // Standard-definition thumbnail URL for the given video id
    public static String getThumbnailUrl(String videoID){

        return "https://img.youtube.com/vi/" + videoID + "/sddefault.jpg";
    }

    // Extracts the video id from embed links, youtube.com links with a "v" parameter and youtu.be links
    public static String getVideoId(String youtubeUrl) {

        String videoId = "";

        try {
            if (youtubeUrl.contains("youtube.com/embed/")) {
                return Uri.parse(youtubeUrl).getLastPathSegment();
            }

            if(youtubeUrl.contains("youtube.com")) {
                Uri uri = Uri.parse(youtubeUrl);

                videoId = uri.getQueryParameter("v");
            }else if(youtubeUrl.contains("youtu.be")){
                videoId = Uri.parse(youtubeUrl).getLastPathSegment();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return videoId;
    }
}
