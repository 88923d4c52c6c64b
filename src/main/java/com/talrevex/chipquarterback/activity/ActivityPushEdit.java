/*
 * Builds the screen for writing a new post or editing an existing one, then sends it to the server
 * as a multipart form. A post carries either up to ten images or one YouTube link, not both, so
 * picking images clears the link and setting a link clears the images. Picked image URIs go into
 * imageUris with a null slot in the parallel bitmaps list. The adapter asks the Fresco-backed
 * loader to decode each one, and the loader fills that slot on the main thread. Submitting runs on
 * a background thread: it chooses the image or YouTube upload by whether the preview image holds a
 * link tag, then hands the JSON reply to resultTask on the main thread.
 */
package com.talrevex.chipquarterback.activity;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScaleTypeDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.ItemPush;
import com.talrevex.chipquarterback.object.delayListener.DelayClickListener;
import com.talrevex.chipquarterback.object.title.TitleView;
import com.talrevex.chipquarterback.utils.MultipartUtility;
import com.talrevex.chipquarterback.utils.base.BaseGridLayoutManager;
import com.talrevex.chipquarterback.utils.base.BaseLinearLayoutManager;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.chipquarterback.utils.kf.SimpleManager;
import com.talrevex.chipquarterback.utils.kf.YoutubeUtil;
import com.project.util.AlertDialog;
import com.project.util.Utils;
import com.talrevex.capitalorder.utils.JsonUtil;
import com.project.util.resolution.SetResolution;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns all editor state; pushItem being null or not is what separates creating a
 * post from editing one.
 */
public class ActivityPushEdit extends Activity {

    /**
     * Set to this activity in onCreate before any view setup, because the init methods and
     * listeners read it.
     */
    private Context context;
    /**
     * Preferences that hold the screen ratio and width used to size views; a missing key reads as
     * 0 and collapses those sizes to 0 pixels.
     */
    private SharedPreferences prefs;

    /**
     * releaseDateView does two jobs: its text is the scheduled time, and its visibility is the
     * flag that selects scheduled (VISIBLE) or immediate (GONE) publishing at submit time.
     */
    private TextView finishButton, addYoutubeButton, releaseDateView, pointView;
    /**
     * previewImage shows the YouTube thumbnail, and its tag holds the link string, which
     * submitPost reads to choose the YouTube upload path.
     */
    private SimpleDraweeView closeButton, previewDeleteButton, previewImage;
    private EditText titleEdit, contentEdit;
    private LinearLayout tagBar, addImageButton;
    /**
     * Container for the YouTube preview; hiding it together with clearing previewImage's tag is
     * how a link is dropped.
     */
    private RelativeLayout previewLayout;
    private TextView autoPublishButton, manualPublishButton;
    // loadingDialog
    private Dialog loadingDialog;

    // preView
    private RecyclerView previewRecycler;
    /**
     * Must be assigned before any ViewHolder is built, because each holder takes its delete
     * listener from this field.
     */
    private AdapterPreView previewAdapter;
    /**
     * Keyed by image URI, it caches the decoded drawable for the adapter and starts a Fresco
     * decode for any URI the adapter schedules.
     */
    private SimpleManager<Uri, Drawable> imageLoader = new SimpleManager<Uri, Drawable>(ActivityPushEdit.this) {

        // Runs once for each scheduled URI. It fetches a decoded image with auto-rotation, keeps a
        // scaled copy in bitmaps for upload, and stores a center-cropped drawable for display.
        @Override
        public void onLoadEvent(int what, @NonNull final Uri uri) {
            // imageUrl 載入
            final ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(uri)
                    .setRotationOptions(RotationOptions.autoRotate())
                    .build();
            // The activity itself is passed as the caller context for the pipeline fetch.
            final DataSource<CloseableReference<CloseableImage>> dataSource = Fresco
                    .getImagePipeline()
                    .fetchDecodedImage(imageRequest, this);
            // With CallerThreadExecutor the callbacks run on whatever thread delivers the result,
            // so writes to the UI-owned lists are posted through handler.
            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                @Override
                public void onNewResultImpl(@Nullable Bitmap bitmap) {
                    // Only a finished result with a bitmap is kept; in either case the loader is
                    // still told to move on.
                    if (dataSource.isFinished() && bitmap != null) {
                        // scale bitmap
                        bitmap = scaleBitmap(bitmap);
                        // Copied into a final local so the posted Runnable can capture the scaled
                        // bitmap.
                        final Bitmap scaled = bitmap;
                        // put value list
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // If the URI was deleted before its load finished, indexOf gives -1
                                    // and set throws. The catch swallows this so the loader still
                                    // advances.
                                    bitmaps.set(imageUris.indexOf(uri), scaled);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // put value manager
                        imageLoader.putValue(uri, new ScaleTypeDrawable(new BitmapDrawable(context.getResources(), bitmap), ScalingUtils.ScaleType.CENTER_CROP));
                        // The bitmap handed to this callback belongs to the data source, so
                        // scaling and wrapping it come before close.
                        dataSource.close();
                    }
                    // Called on every result path, so one URI's outcome never holds up the URIs
                    // scheduled after it.
                    imageLoader.completeNext();
                }

                @Override
                public void onFailureImpl(DataSource dataSource) {
                    // On failure the URI's slot is set to null, so that image counts as not
                    // selected and is skipped at upload.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                bitmaps.set(imageUris.indexOf(uri), null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // The failure is recorded in the cache as a null drawable.
                    imageLoader.putValue(uri, null);
                    if (dataSource != null) {
                        dataSource.close();
                    }
                    imageLoader.completeNext();
                }
            }, CallerThreadExecutor.getInstance());
        }
    };

    /**
     * Selected or existing image URIs, capped at ten. Index i here always pairs with index i in
     * bitmaps, and the adapter's item count comes from this list.
     */
    private List<Uri> imageUris = new ArrayList<>();
    /**
     * One slot per URI: null until the loader decodes the image (or after it fails), then the
     * scaled bitmap. It is synchronized because the upload thread copies it while the main thread
     * writes it.
     */
    private List<Bitmap> bitmaps = Collections.synchronizedList(new ArrayList<Bitmap>());

    /**
     * Post category as a string from "1" to "3", one for each tag bar child in order; an edited
     * post's own type replaces it.
     */
    private String pushType = "1"; // 預設訊息類型

    /**
     * Format sent to the server as show_time and written by the date and time pickers.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Slash-separated format that a typed release time may use; on submit it is rewritten into
     * dateFormat.
     */
    private SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * The post being edited, parsed from the PUSH_INFO JSON extra; null means a new post.
     */
    private ItemPush pushItem;
    /**
     * Created while the activity is built on the main thread, so everything posted to it runs on
     * the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Written by the upload thread just before resultTask is posted, and read by resultTask on the
     * main thread.
     */
    private String responseBody;
    /**
     * Reads the server reply: a "result" of "0" counts as success, shows a toast and closes the
     * screen; any other value shows the server's "message" in an error alert.
     */
    private Runnable resultTask = new Runnable() {

        @Override
        public void run() {
            Log.d("KF", "MultiPartFile = " + responseBody);
            try {
                JsonUtil jsonUtil = new JsonUtil();
                JSONObject json = new JSONObject(responseBody);
                // The reply is compared as a string, so a numeric 0 only matches if
                // JsonUtil.getString turns it into "0".
                boolean hasSuccess = "0".equals(jsonUtil.getString(json, "result"));
                if (hasSuccess) {
                    Toast.makeText(context, "執行完成！", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    AlertDialog dialog = new AlertDialog();
                    dialog.showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), null, null, null, jsonUtil.getString(json, "message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Only request code 1000 from openImagePicker is handled. Picking images discards any YouTube
     * preview, so the two kinds of attachment never coexist.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // check has result code
        if (resultCode != RESULT_OK) {
            return;
        }
        // check picker code
        if (requestCode == 1000) {
            // init preView
            previewLayout.setVisibility(View.GONE);
            // Clearing the tag is what sends the next submit down the image path instead of the
            // YouTube one.
            previewImage.setTag(null);
            // settings imageUrls
            if (imageUris.size() >= 10) {
                // Once the list is already full, a new pick replaces it instead of being refused.
                // Both lists are cleared together so their indexes stay aligned.
                imageUris.clear();
                bitmaps.clear();
            }
            // getClipData exists from API 16; older devices fall through to the single-URI path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // A multi-select result arrives as ClipData; a single pick may come only through
                // getData.
                ClipData clipData = data.getClipData();
                // check is multiple selected
                if (clipData != null) {
                    // add uris to list
                    for (int index = 0; index < clipData.getItemCount(); index++) {
                        // A placeholder null goes into bitmaps for each URI; the loader fills it
                        // when the adapter binds that row.
                        imageUris.add(clipData.getItemAt(index).getUri());
                        bitmaps.add(null);
                        // limit 10 images
                        if (imageUris.size() >= 10) {
                            // Stops at ten in total. For example, with 8 already listed and 5
                            // picked, 2 are added and the last 3 are dropped.
                            break;
                        }
                    }
                    if (previewAdapter != null) {
                        previewAdapter.notifyDataSetChanged();
                    }
                    return;
                }
            }
            // check is single selected
            if (data.getData() != null) {
                // A single pick appends one URI; the button handler has already refused a pick
                // when ten were listed.
                imageUris.add(data.getData());
                bitmaps.add(null);
                if (previewAdapter != null) {
                    previewAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Inflates the layout, builds the views, then fills them from an edited post if one is passed.
     * initTagBar runs after pushType may have been replaced, so the right tag starts out
     * highlighted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_edit);

        context = ActivityPushEdit.this;
        prefs = context.getSharedPreferences(SetResolution.PREFS_NAME, MODE_PRIVATE);
        // The loading dialog is created here once and only shown or cancelled later through
        // toggleLoading.
        loadingDialog = AppUtil.showTimedProgressDialog(context, 0); // 設定 loading

        TitleView titleView = findViewById(R.id.push_edit_title_view);
        titleView.setFocusableInTouchMode(true);
        titleView.setFocusable(true);
        RelativeLayout functionLayout = findViewById(R.id.push_edit_function_layout);
        previewLayout = findViewById(R.id.push_edit_preview_layout);

        // The title bar's own back button is emptied; closing goes through closeButton, which asks
        // for confirmation when there are changes.
        titleView.setBackBtnBackground(0);
        titleView.setbackListener(null);
        titleView.setTitle("新增貼文"); // set initial title

        initEditViews();
        initPublishViews();
        initPreviewViews();

        // get data item if exist
        try {
            // A post passed as PUSH_INFO JSON switches the screen to edit mode; a parse failure is
            // caught, and the screen then stays in create mode.
            if (getIntent() != null) {
                // A missing extra gives a null string, and the result is a null pushItem, which
                // means create mode.
                pushItem = new Gson().fromJson(getIntent().getStringExtra("PUSH_INFO"), ItemPush.class);
            } else {
                pushItem = new Gson().fromJson(savedInstanceState.getString("PUSH_INFO"), ItemPush.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Edit mode: copies the post's title, content, images, YouTube link, point value, release
        // time and type into the form.
        if (pushItem != null) {
            titleView.setTitle("編輯貼文");
            // setting title and content
            // setting imageUrls
            // setting youtube
            // setting point
            // setting release time
            // setting auto publish button and release time
            // setting manual publish button
            // setting push type
            titleEdit.setText(pushItem.name);
            contentEdit.setText(pushItem.content);

            // The post's ten image fields are passed in slot order, and empty ones are skipped, so
            // the URIs come out packed without gaps.
            addImageUrls(pushItem.images, pushItem.images1, pushItem.images2,
                    pushItem.images3, pushItem.images4, pushItem.images5,
                    pushItem.images6, pushItem.images7, pushItem.images8, pushItem.images9);

            // Adds one null bitmap slot per restored URI so both lists line up before the adapter
            // first binds.
            for (int index = 0; index < imageUris.size(); index++) {
                bitmaps.add(null);
            }
            if (imageUris.size() > 0 && previewAdapter != null) {
                previewAdapter.notifyDataSetChanged();
            }

            // A stored link replaces the image list through setYoutubeLink, so a post that has
            // both keeps only the link.
            if (!AppUtil.isEmpty(pushItem.youtube)) {
                setYoutubeLink(Uri.parse(pushItem.youtube));
            }
            if (!AppUtil.isEmpty(pushItem.point)) {
                pointView.setText(pushItem.point);
            }

            // A stored release time switches the form to scheduled mode: the date view is shown
            // and the check icon moves to the second button.
            if (!AppUtil.isEmpty(pushItem.releaseTime)) {
                releaseDateView.setText(pushItem.releaseTime);
                releaseDateView.setVisibility(View.VISIBLE);
                setIconLabel(autoPublishButton, R.mipmap.ico_checkok_no, "即時");
                setIconLabel(manualPublishButton, R.mipmap.ico_checkok, "預編");
            }

            // Applied before initTagBar, which styles the tag whose position matches pushType.
            if (!AppUtil.isEmpty(pushItem.type)) {
                // set select type
                pushType = pushItem.type;
            }
        }

        // Listeners are attached last because they use views and state set up by the steps above.
        initTagBar();
        setClickListeners();
    }


    /**
     * Handles request code 2000 from requestImagePick. It lists every denied permission and offers
     * to open the app's settings page; it does not open the picker when permissions are granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 2000: {
                // Builds one line per denied permission; an empty result means everything was
                // granted and no alert is shown.
                String restrictions = "";
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        restrictions += permissions[i] + "\n";
                    }
                }
                if (!"".equals(restrictions)) {
                    // Strips the package prefix for display; for example
                    // android.permission.READ_EXTERNAL_STORAGE becomes READ_EXTERNAL_STORAGE.
                    restrictions = restrictions.replaceAll("android.permission.", "");
                    AlertDialog dialog = new AlertDialog();
                    dialog.showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), new AlertDialog.OnAlertClickListener() {
                                @Override
                                public void onAlertClick(Dialog dialog) {
                                    // 前往開啟權限
                                    dialog.dismiss(); // 讓 Alert 自動消失
                                    // Opens this app's system details page, where the user can
                                    // grant the permissions.
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:" + getPackageName()));
                                    startActivity(intent);
                                }
                            }, context.getString(R.string.alert_button_cancel), null,
                            "是否前往開啟權限？\n\n未開啟以下權限： \n" + restrictions);
                }
                break;
            }
        }
    }


    /**
     * Saves the post being edited as JSON under the same PUSH_INFO key that onCreate reads.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // In create mode pushItem is null, so Gson writes its JSON null.
        outState.putString("PUSH_INFO", new Gson().toJson(pushItem));
    }

    // 是否編輯過
    private Boolean hasChanges() {
        // In edit mode a change means the content differs from the stored content or any image has
        // loaded. In create mode it means non-blank content or a loaded image. The title is not
        // compared.
        if (pushItem != null) {
            return !pushItem.content.equals(contentEdit.getText().toString()) || hasSelectedImages() == true
                    ? true : false;
        } else {
            // 無項目，查看是否有輸入內容或選擇圖片
            return !"".equals(contentEdit.getText().toString().trim()) || hasSelectedImages() == true
                    ? true : false;
        }
    }

    // 是否有選圖片
    private Boolean hasSelectedImages() {
        // Only decoded bitmaps count, so URIs that are still loading or failed to load are treated
        // as not selected.
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null) {
                return true;
            }
        }
        return false;
    }

    // commit data to server
    private void submitPush() throws Exception {
        // Sends the post and its images to the push_edit_domain URL. It runs on submitPost's
        // worker thread, and if the member token is empty nothing is sent.
        String memberToken
                = AppUtil.getMemberToken(context);
        if (!"".equals(memberToken)) {
            // The request is built as a multipart form with MultipartUtility, using UTF-8.
            String domainUrl = context.getString(R.string.push_edit_domain);
            String title = titleEdit.getText().toString();
            MultipartUtility utility = new MultipartUtility(domainUrl, "UTF-8");
            // add has id if exist
            if (pushItem != null) {
                // Sending the post id is what turns the request into an update of the existing
                // post.
                utility.addFormField("id", pushItem.id);
            }
            // add release date
            utility.addFormField("show_time", releaseDateView.getVisibility() == View.VISIBLE ? releaseDateView.getText().toString()
                    : dateFormat.format(new Date()));
            // others
            utility.addFormField("memberToken", memberToken);
            utility.addFormField("name", title);
            utility.addFormField("content", contentEdit.getText().toString());
            utility.addFormField("status", "1");
            // Any point value that AppUtil.isInteger rejects is sent as "0".
            utility.addFormField("point", AppUtil.isInteger(pointView.getText().toString()) ? pointView.getText().toString() : "0");
            utility.addFormField("rebot_type", "1");

            // upload file
            String[] fileKeys = new String[]{"file", "file1", "file2", "file3", "file4"
                    , "file5", "file6", "file7", "file8", "file9"};
            // Iterates over a snapshot of bitmaps, so a slot the main thread changes during the
            // upload does not disturb the loop; the ten keys cover the ten-image cap.
            List<Bitmap> uploads = new ArrayList<>(bitmaps);
            Log.d("KF", "httpCommit: " + uploads.size());
            // Each file key follows the slot position, so a null slot leaves its key unused. For
            // example, if slot 1 failed, the parts sent are file and file2.
            for (int index = 0; index < uploads.size(); index++) {
                Bitmap bitmap = uploads.get(index);
                // Images of an edited post are uploaded again as file parts from their downloaded
                // bitmaps, because only bitmaps are sent, never URLs.
                if (bitmap != null) {
                    utility.addFilePart(fileKeys[index], bitmapToStream(bitmap));
                }
            }
            // finish sends the request and returns the reply lines; the reply is only handled when
            // there is exactly one line.
            List<String> responses = utility.finish();
            toggleLoading(false); // close loading dialog
            // The loading dialog is cancelled before the reply is read, and the reply is read on
            // the main thread through resultTask.
            if (responses != null && responses.size() == 1) {
                responseBody = responses.get(0);
                handler.post(resultTask);
            }
        }
    }

    /**
     * Attaches handlers to close, finish, add-image, preview-delete and add-YouTube. Each checks
     * the current form state when it is tapped, not when it was set up.
     */
    private void setClickListeners() {
        // set close listener
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing with no changes finishes at once; otherwise a confirm alert finishes
                // only when OK is tapped.
                if (hasChanges()) {
                    AlertDialog dialog = new AlertDialog();
                    dialog.showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), new AlertDialog.OnAlertClickListener() {
                                @Override
                                public void onAlertClick(Dialog dialog) {
                                    ((Activity) context).finish();
                                }
                            }, context.getString(R.string.alert_button_cancel), null,
                            "是否取消該則貼文？");
                } else {
                    ((Activity) context).finish();
                }
            }
        });

        // set finish listener
        finishButton.setOnClickListener(new DelayClickListener(1500) {

            // Checks, in order: the title is filled in; there is content, an image slot or a
            // YouTube link; and a scheduled time is in a format that parses. Then it submits.
            @Override
            public void onDelayedClick(View view) {
                if (AppUtil.isEmpty(titleEdit)) {
                    AlertDialog dialog = new AlertDialog();
                    dialog.showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), null, null, null, "請填寫標題名稱");
                    return;
                }
                // bitmaps.size() counts slots, not decoded images, so images that are still
                // loading already satisfy this check.
                if ("".equals(contentEdit.getText().toString().trim())
                        && bitmaps.size() == 0 && previewImage.getTag() == null) {
                    AlertDialog dialog = new AlertDialog();
                    dialog.showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), null, null, null, "請選擇圖片或填寫內容");
                    return;
                }
                // 確認開始時間格式
                if (releaseDateView.getVisibility() == View.VISIBLE) {
                    // Only checked in scheduled mode; in immediate mode the current time is sent
                    // instead.
                    try {
                        // A dash-formatted value passes as it is.
                        dateFormat.parse(releaseDateView.getText().toString().trim());
                    } catch (ParseException parseException) {
                        try {
                            // A slash-formatted value is rewritten into the dash format, which is
                            // the format sent to the server.
                            releaseDateView.setText(dateFormat.format(inputDateFormat.parse(releaseDateView.getText().toString().trim())));
                        } catch (Exception e) {
                            AlertDialog dialog = new AlertDialog();
                            dialog.showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), null, null, null, "請確認日期格式");
                            return;
                        }
                    }
                }
                // commit post
                submitPost();
            }
        });

        // set add images listener
        addImageButton.setOnClickListener(new DelayClickListener(1500) {
            @Override
            public void onDelayedClick(View view) {
                // Ten is the cap shared with onActivityResult and the fileKeys array.
                if (!AppUtil.isEmpty(imageUris) && imageUris.size() >= 10) {
                    AlertDialog dialog = new AlertDialog();
                    dialog.showErrorAlertWithIcon(context,
                            context.getString(R.string.alert_button_ok),
                            null, null, null,
                            context.getString(R.string.alert_push_edit_image_full));
                } else {
                    requestImagePick();
                }
            }
        });

        // set preview delete listener
        previewDeleteButton.setOnClickListener(new DelayClickListener(1500) {
            @Override
            public void onDelayedClick(View view) {
                // Removes the YouTube attachment; with the tag cleared, the next submit takes the
                // image path.
                previewLayout.setVisibility(View.GONE);
                previewImage.setTag(null); // reset youtube uri
            }
        });

        // set youtube button listener
        addYoutubeButton.setOnClickListener(new DelayClickListener(1500) {
            @Override
            public void onDelayedClick(View view) {
                AlertDialog alertDialog = new AlertDialog();
                alertDialog.showEditAlertWithText(context,
                        context.getString(R.string.alert_button_ok),
                        new AlertDialog.OnEditAlertClickListener() {
                            @Override
                            public void onEditAlertClick(Dialog dialog, String editText) {
                                dialog.cancel(); // close dialog
                                // The typed text is reduced to a video id; an empty id means the
                                // text was not recognised as a YouTube link.
                                String videoId = YoutubeUtil.getVideoId(editText.trim());
                                if (!"".equals(videoId)) {
                                    // Rebuilds a standard link from the youtube_link resource plus
                                    // the id, so every stored link has the same shape whatever the
                                    // user typed.
                                    setYoutubeLink(Uri.parse(context.getString(R.string.youtube_link) + videoId));
                                } else {
                                    AlertDialog dialog1 = new AlertDialog();
                                    dialog1.showErrorAlertWithIcon(context,
                                            context.getString(R.string.alert_button_ok),
                                            null, null, null,
                                            "Youtube連結格式有誤");
                                }
                            }
                        },
                        context.getString(R.string.alert_button_cancel), null,
                        "新增Youtube連結", "請輸入連結", "");
            }
        });
    }

    /**
     * Builds the close and finish buttons in code, styles the add-image and add-YouTube buttons,
     * and wires the two publish-mode buttons to one listener that swaps their check icons.
     */
    private void initPublishViews() {
        RelativeLayout layout = findViewById(R.id.push_edit_btn_layout);

        // 初始化關閉按鈕
        closeButton = new SimpleDraweeView(context);
        // Sizes are the stored screen ratio times a base value; for example, a ratio of 2 gives a
        // 90 by 90 pixel close button with 30 pixels of padding.
        RelativeLayout.LayoutParams params
                = new RelativeLayout.LayoutParams((int) (prefs.getFloat(SetResolution.KEY_RATIO, 0) * 45),
                (int) (prefs.getFloat(SetResolution.KEY_RATIO, 0) * 45));
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        closeButton.setPadding((int) (prefs.getFloat(SetResolution.KEY_RATIO, 0) * 15),
                (int) (prefs.getFloat(SetResolution.KEY_RATIO, 0) * 15),
                (int) (prefs.getFloat(SetResolution.KEY_RATIO, 0) * 15),
                (int) (prefs.getFloat(SetResolution.KEY_RATIO, 0) * 15));
        closeButton.setImageResource(R.mipmap.icon_cross); // set close icon
        layout.addView(closeButton, params);

        // 初始化完成按鈕
        finishButton = new TextView(context);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        finishButton.setPadding((int) (prefs.getFloat(SetResolution.KEY_RATIO, 0) * 15),
                (int) (prefs.getFloat(SetResolution.KEY_RATIO, 0) * 5),
                (int) (prefs.getFloat(SetResolution.KEY_RATIO, 0) * 15),
                (int) (prefs.getFloat(SetResolution.KEY_RATIO, 0) * 5));
        finishButton.setTextColor(Color.WHITE);
        finishButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18); // text size 18 sp
        finishButton.setText("完成");
        layout.addView(finishButton, params);

        // 初始化新增影像按鈕
        addImageButton = findViewById(R.id.push_edit_btn_add_image);
        // Assumes the layout's first child is the icon and its second child is the label.
        SimpleDraweeView icon = (SimpleDraweeView) addImageButton.getChildAt(0);
        ((LinearLayout.LayoutParams) icon.getLayoutParams()).setMargins(0, 0, Utils.dpToPx(5, context), 0);
        icon.getLayoutParams().width = (int) (prefs.getFloat(SetResolution.KEY_RATIO, 0) * 20);
        icon.getLayoutParams().height = (int) (prefs.getFloat(SetResolution.KEY_RATIO, 0) * 15);
        icon.setImageResource(R.mipmap.icon_picture);
        TextView text = (TextView) addImageButton.getChildAt(1);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18); // text size 18 sp
        text.setTextColor(Color.WHITE);
        text.setText("新增圖片");

        // 初始化新增YT按鈕
        addYoutubeButton = findViewById(R.id.push_edit_btn_add_youtube);
        addYoutubeButton.setPadding(0, 0, 0, 0);
        addYoutubeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18); // text size 18 sp
        addYoutubeButton.setTextColor(Color.WHITE);
        addYoutubeButton.setText("新增Youtube連結");

        // 初始化編輯按鈕
        autoPublishButton = findViewById(R.id.push_edit_btn_auto);
        manualPublishButton = findViewById(R.id.push_edit_btn_manual);
        // The starting state is immediate publishing, to match releaseDateView being hidden;
        // onCreate may switch it for a scheduled post.
        setIconLabel(autoPublishButton, R.mipmap.ico_checkok, "即時");
        setIconLabel(manualPublishButton, R.mipmap.ico_checkok_no, "預編");

        // One listener serves both buttons. It acts only when the mode really changes, so tapping
        // the active mode does nothing.
        DelayClickListener clickListener = new DelayClickListener(0) {
            @Override
            public void onDelayedClick(View view) {
                // Switching to immediate only hides the date view; its text stays, and showing it
                // again brings that time back.
                if (autoPublishButton == view) {
                    // 顯示即時ico
                    // 隱藏時間選擇器
                    if (releaseDateView.getVisibility() == View.VISIBLE) {
                        releaseDateView.setVisibility(View.GONE);
                        setIconLabel(autoPublishButton, R.mipmap.ico_checkok, "即時");
                        setIconLabel(manualPublishButton, R.mipmap.ico_checkok_no, "預編");
                    }
                } else if (manualPublishButton == view) {
                    // 顯示預編ico
                    // 顯示時間選擇器
                    if (releaseDateView.getVisibility() == View.GONE) {
                        // Switching to scheduled shows the date view and opens the date picker
                        // right away, starting from its current text.
                        releaseDateView.setVisibility(View.VISIBLE);
                        // 開啟日期選擇器
                        showDatePicker(releaseDateView.getText().toString());
                        setIconLabel(autoPublishButton, R.mipmap.ico_checkok_no, "即時");
                        setIconLabel(manualPublishButton, R.mipmap.ico_checkok, "預編");
                    }
                }
            }
        };

        // Both buttons share this listener, which tells them apart by comparing the tapped view.
        autoPublishButton.setOnClickListener(clickListener);
        manualPublishButton.setOnClickListener(clickListener);
    }

    /**
     * Styles the release-time, point, content and title fields and attaches the pickers that fill
     * the release time and point.
     */
    private void initEditViews() {
        Calendar.getInstance();

        // 初始化發布時間
        releaseDateView = findViewById(R.id.push_edit_edit_view_date);
        // This view's visibility is the publish-mode flag, so its text is meant to change only
        // through the pickers or by being typed in a parseable form.
        releaseDateView.setHintTextColor(ContextCompat.getColor(context, R.color.text_hint)); // set 灰色 hint text color
        releaseDateView.setHint("輸入時間"); // set hint text
        releaseDateView.setTextColor(Color.BLACK); // set black text color
        releaseDateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18); // text size 18 sp
        releaseDateView.setLineSpacing(1.5f, 1.5f); // set line spacing 1.5
        releaseDateView.setMaxLines(1);
        // Starts at the current time in dateFormat, so showDatePicker can always split it into
        // date and time parts.
        releaseDateView.setText(dateFormat.format(new Date()));
        // Tapping the time reopens the picker with the current text as its start value.
        releaseDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 開啟日期選擇器
                showDatePicker(releaseDateView.getText().toString());
            }
        });

        // 初始化點數
        pointView = findViewById(R.id.push_edit_edt_point);
        ((View) pointView.getParent()).setOnClickListener(new View.OnClickListener() {
            // The whole row is clickable; the four labels become the choices, and a numeric check
            // later decides what is sent.
            @Override
            public void onClick(View view) {
                showPointPicker("免費", "30", "90", "150");
            }
        });

        // 初始化編輯內容
        contentEdit = findViewById(R.id.push_edit_edit_view);
        // Links in the content are detected and made clickable while editing.
        contentEdit.setGravity(Gravity.TOP); // set text gravity to top
        contentEdit.setHintTextColor(ContextCompat.getColor(context, R.color.text_hint)); // set 灰色 hint text color
        contentEdit.setHint("輸入說明內容"); // set hint text
        contentEdit.setTextColor(Color.BLACK); // set black text color
        contentEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18); // text size 18 sp
        contentEdit.setLineSpacing(1.5f, 1.5f); // set line spacing 1.5
        contentEdit.setAutoLinkMask(Linkify.ALL);
        contentEdit.setMovementMethod(LinkMovementMethod.getInstance());

        // 初始化編輯標題
        titleEdit = findViewById(R.id.push_edit_edit_view_title);
        titleEdit.setGravity(Gravity.TOP); // set text gravity to top
        titleEdit.setHintTextColor(ContextCompat.getColor(context, R.color.text_hint)); // set 灰色 hint text color
        titleEdit.setHint("輸入標題名稱"); // set hint text
        titleEdit.setTextColor(Color.BLACK); // set black text color
        titleEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18); // text size 18 sp
    }

    // 初始化預覽區
    private void initPreviewViews() {
        // init preview image
        previewImage = (SimpleDraweeView) previewLayout.getChildAt(0);
        // The preview height scales with the stored ratio; for example, a ratio of 2 gives 400
        // pixels, and FIT_CENTER keeps the whole thumbnail visible.
        previewImage.getLayoutParams().height = (int) (prefs.getFloat(SetResolution.KEY_RATIO, 0) * 200);
        previewImage.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        // init preview delete button
        previewDeleteButton = (SimpleDraweeView) previewLayout.getChildAt(1);
        // Assumes the preview layout's first child is the thumbnail and its second is the delete
        // button.
        previewDeleteButton.getLayoutParams().width = (int) (prefs.getFloat(SetResolution.KEY_RATIO, 0) * 35);
        previewDeleteButton.getLayoutParams().height = (int) (prefs.getFloat(SetResolution.KEY_RATIO, 0) * 35);
        previewDeleteButton.setPadding(Utils.dpToPx(12, context), Utils.dpToPx(12, context)
                , Utils.dpToPx(12, context), Utils.dpToPx(12, context));
        previewDeleteButton.setImageResource(R.mipmap.icon_cross);
        // init recycler
        previewRecycler = findViewById(R.id.push_edit_recycler_view);
        new BaseLinearLayoutManager(context).setOrientation(RecyclerView.HORIZONTAL);
        // A three-column grid, matching the width that ViewHolder gives each cell.
        BaseGridLayoutManager layoutManager = new BaseGridLayoutManager(context, 3);
        previewRecycler.setLayoutManager(layoutManager);
        // Assigned before setAdapter so that the holders the RecyclerView later creates can read
        // previewAdapter.deleteClickListener.
        previewAdapter = new AdapterPreView();
        previewRecycler.setAdapter(previewAdapter);
    }

    // 初始化類型列表
    private void initTagBar() {
        // The tag bar's children, in order, stand for types "1", "2" and "3"; each must be a
        // TextView for the casts below.
        tagBar = findViewById(R.id.push_edit_tag_bar);
        // click listener
        DelayClickListener clickListener = new DelayClickListener(0) {
            @Override
            public void onDelayedClick(View view) {
                // Restyles every child on each tap: the tapped one becomes selected and sets
                // pushType to its position plus one, and the others go back to the unselected
                // style.
                for (int i = 0; i < tagBar.getChildCount(); i++) {
                    TextView textView = (TextView) tagBar.getChildAt(i);
                    if (textView == view) {
                        textView.setTextColor(Color.BLACK);
                        // For example, tapping the middle child (index 1) sets pushType to "2" and
                        // gives it a white background.
                        pushType = String.valueOf(i + 1); // set current push type
                        switch (pushType) {
                            case "1":
                                textView.setBackgroundResource(R.drawable.bg_frame_white_left);
                                break;
                            case "2":
                                textView.setBackgroundResource(R.color.white);
                                break;
                            case "3":
                                textView.setBackgroundResource(R.drawable.bg_frame_white_right);
                                break;
                            default:
                                break;
                        }
                    } else {
                        textView.setTextColor(Color.WHITE);
                        // Unselected, the middle child keeps a white button background and the
                        // outer ones lose theirs.
                        switch (i) {
                            case 1:
                                textView.setBackgroundResource(R.drawable.bg_button_white);
                                break;
                            default:
                                textView.setBackgroundResource(0);
                                break;
                        }
                    }
                }
            }
        };

        // set select style
        for (int index = 0; index < tagBar.getChildCount(); index++) {
            // The first pass only styles the child that matches pushType; the others keep their
            // layout styling until the first tap.
            TextView textView = (TextView) tagBar.getChildAt(index);
            textView.setOnClickListener(clickListener); // 設定點選功能
            // custom style
            if (String.valueOf(index + 1).equals(pushType)) {
                // The initial selected text uses the bg_page color, while a tap later uses black.
                textView.setTextColor(ContextCompat.getColor(context, R.color.bg_page));
                switch (pushType) {
                    case "1":
                        textView.setBackgroundResource(R.drawable.bg_frame_white_left);
                        break;
                    case "2":
                        textView.setBackgroundResource(R.color.white);
                        break;
                    case "3":
                        textView.setBackgroundResource(R.drawable.bg_frame_white_right);
                        break;
                }
            }
        }
    }

    /**
     * Appends a parsed URI for each non-empty string, in argument order; onCreate then adds the
     * matching null bitmap slots.
     */
    private void addImageUrls(String... imageUrls) {
        if (imageUrls != null && imageUrls.length > 0) {
            for (String imageUrl : imageUrls) {
                if (!AppUtil.isEmpty(imageUrl)) {
                    imageUris.add(Uri.parse(imageUrl));
                }
            }
        }
    }

    // 開啟影像選擇器
    private void openImagePicker() {
        // Opens the system content picker for images with multi-select allowed; the result comes
        // back to onActivityResult under code 1000.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        // 允許多選
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("image/*");

        ((Activity) context).startActivityForResult(intent, 1000);
    }

    /**
     * Holds one preview cell: a square image and a delete button that share the adapter's single
     * delete listener.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * The item root must be a RelativeLayout, because of the cast.
         */
        public RelativeLayout itemLayout;
        public SimpleDraweeView previewImage, deleteButton;

        public ViewHolder(View itemView) {
            super(itemView);
            itemLayout = (RelativeLayout) itemView;
            previewImage = itemLayout.findViewById(R.id.adapter_push_edit_preview);
            deleteButton = itemLayout.findViewById(R.id.adapter_push_edit_btn_del);
            // set width, height
            int width = (int) (prefs.getFloat(SetResolution.KEY_SCREEN_WIDTH, 0) - Utils.dpToPx(20, context) - Utils.dpToPx(30, context)) / 3;
            // Width is the screen width minus 20dp and 30dp of margins, divided over three
            // columns; height equals it so cells are square. For example, 1080 pixels at density 3
            // gives (1080 - 60 - 90) / 3 = 310.
            int height = width;
            previewImage.getLayoutParams().width = width;
            previewImage.getLayoutParams().height = height;
            previewImage.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
            // init delete button
            deleteButton.getLayoutParams().width = (int) (prefs.getFloat(SetResolution.KEY_RATIO, 0) * 35);
            deleteButton.getLayoutParams().height = (int) (prefs.getFloat(SetResolution.KEY_RATIO, 0) * 35);
            deleteButton.setPadding(Utils.dpToPx(10, context), Utils.dpToPx(10, context)
                    , Utils.dpToPx(10, context), Utils.dpToPx(10, context));
            // The delete icon is sized from the ratio like the other buttons, with padding to
            // enlarge its tap area.
            deleteButton.setImageResource(R.mipmap.btn_del);
            // set delay click listener
            deleteButton.setOnClickListener(previewAdapter.deleteClickListener);
        }

    }

    /**
     * Shows one cell per entry in imageUris and reads drawables from imageLoader, scheduling a
     * decode on a cache miss.
     */
    private class AdapterPreView extends RecyclerView.Adapter {
        // delete button click
        public DelayClickListener deleteClickListener = new DelayClickListener(0) {
            // Removes the entry at the position stored in the button's tag from both lists at
            // once, so the index pairing between them holds.
            @Override
            public void onDelayedClick(View view) {
                try {
                    // The tag is the position set in onBindViewHolder; a bad or missing tag is
                    // caught and nothing is removed.
                    int index = Integer.valueOf(view.getTag().toString());
                    imageUris.remove(index);
                    bitmaps.remove(index);
                    previewAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        /**
         * The count comes from the URI list, so a cell appears as soon as it is picked, before its
         * bitmap is ready.
         */
        @Override
        public int getItemCount() {
            return imageUris.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            Uri imageUri = imageUris.get(position);
            // Stores the position so the shared delete listener knows which entry to remove.
            viewHolder.deleteButton.setTag(position);
            // imgUrl 拿取 Bitmap 設定
            Drawable drawable = imageLoader.getValue(imageUri);
            // On a cache miss the cell stays blank and the load is scheduled with this adapter and
            // position; on a hit the drawable is set as the view's background.
            if (drawable == null) {
                imageLoader.scheduleLoad(AdapterPreView.this, position, imageUri);
            } else {
                viewHolder.previewImage.setBackground(drawable);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with a null parent, so the root's layout params come from the
            // RecyclerView's defaults, not from the item XML.
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_push_edit_preview, null));
        }

    }

    /**
     * Puts an inline icon in front of the label by writing the drawable resource id as an HTML img
     * source; the ImageGetter turns that number back into the drawable.
     */
    private void setIconLabel(TextView view, int resId, String text) {
        // The resource id is written as a decimal number in src, and the getter below parses that
        // same number.
        view.setText(Html.fromHtml("<img src='" + resId + "'>&nbsp;" + text, new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                // source is exactly the number written in the src attribute, so parseInt gets the
                // original resource id back.
                int id = Integer.parseInt(source);
                Drawable drawable;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = context.getResources()
                            .getDrawable(id, context.getTheme());
                } else {
                    drawable = context.getResources().getDrawable(id);
                }
                // Bounds must be set or the image span draws nothing; 20dp is square at every
                // density.
                drawable.setBounds(0, 0, Utils.dpToPx(20, context), Utils.dpToPx(20, context));
                return drawable;
            }
        }, null));
    }

    // showDatePicker
    private void showDatePicker(String textDate) {
        // Splits text of the form date, space, time, where the date uses "-" or "/", and opens a
        // date picker followed by a time picker. A value that does not split this way throws, the
        // throw is caught, and no dialog opens.
        try {
            // The date separator is chosen from the text itself, so both dateFormat and
            // inputDateFormat text open the picker.
            String splitChar = !textDate.contains("/") ? "-" : "/";
            String[] times = textDate.split(" ");
            final String[] dateValue = times[0].split(splitChar);
            // Index 1 must exist, so text without a space throws here before any dialog opens.
            final String[] timeValue = times[1].split(":");
            final int year = Integer.valueOf(dateValue[0]);
            final int month = Integer.valueOf(dateValue[1]);
            final int day = Integer.valueOf(dateValue[2]);
            // DatePickerDialog months are zero-based, so the stored month is passed in minus one
            // and given back plus one.
            DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, final int newYear, final int newMonth, final int newDay) {
                    // The time picker starts from the hour and minute in the original text.
                    int hour = Integer.valueOf(timeValue[0]);
                    int minute = Integer.valueOf(timeValue[1]);
                    // Writes the new date with the old time first, so cancelling the time picker
                    // still keeps the chosen date.
                    releaseDateView.setText(String.format("%d-%02d-%02d %s", newYear, newMonth + 1, newDay, times[1]));
                    // show timePicker
                    new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                            // Writes the final value in dateFormat with seconds set to 00, so it
                            // passes the format check on submit.
                            releaseDateView.setText(String.format("%d-%02d-%02d %02d:%02d:00", newYear, newMonth + 1, newDay, hour, minute));
                        }
                    }, hour, minute, true).show();
                }
            }, year, month - 1, day);
            // The dialog is created inside the try, so a bad value logs a stack trace and opens
            // nothing.
            datePickerDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the given labels as a single-choice list with the current point text preselected;
     * picking one writes it into pointView and closes the dialog.
     */
    public void showPointPicker(final String... points) {
        // When the current text matches no label, the first label is preselected.
        int index = 0;
        for (int pointIndex = 0; pointIndex < points.length; pointIndex++) {
            if (points[pointIndex].equals(pointView.getText().toString())) {
                index = pointIndex;
                break;
            }
        }
        // Built with the platform AlertDialog, a different class from the imported AlertDialog
        // helper used elsewhere.
        new android.app.AlertDialog.Builder(this)
                .setSingleChoiceItems(points, index, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.cancel();
                        pointView.setText(points[which]);
                    }
                }).create().show();
    }

    // requestImagePick
    void requestImagePick() {
        // From API 23 storage permissions are requested at runtime under code 2000, which
        // onRequestPermissionsResult handles.
        if (Build.VERSION.SDK_INT >= 23) {
            String[] reqPermissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            };
            // The picker opens only when the helper returns true; otherwise the user has to tap
            // the add-image button again after granting.
            if (Utils.checkAndRequestPermissions((Activity) context, 2000, reqPermissions)) {
                openImagePicker();
            }
        } else {
            openImagePicker();
        }
    }

    /**
     * Swaps the image attachment for a YouTube link: it clears both image lists, shows the preview
     * and, when an id is found, stores the link as the tag and loads its thumbnail.
     */
    public void setYoutubeLink(final Uri uri) {
        // Both lists are cleared together so they stay aligned; a decode still in flight finds no
        // index, as the loader callback expects.
        bitmaps.clear();
        imageUris.clear();
        if (previewAdapter != null) {
            previewAdapter.notifyDataSetChanged();
        }
        // The preview is shown even when no id is found; in that case the tag keeps its earlier
        // value.
        previewLayout.setVisibility(View.VISIBLE);
        // The id is taken from the URI here and again when the preview is tapped, so the player
        // gets the id in both cases.
        String videoId = YoutubeUtil.getVideoId(uri.toString());
        if (!"".equals(videoId)) {
            // The full link string is stored as the tag; submitPost sends it as the youtube form
            // field.
            previewImage.setTag(uri.toString());
            previewImage.setOnClickListener(new DelayClickListener(1500) {
                @Override
                public void onDelayedClick(View view) {
                    Intent intent = new Intent(context, ActivityYoutube.class);
                    intent.putExtra("id", "");
                    intent.putExtra("video_id", YoutubeUtil.getVideoId(uri.toString()));
                    context.startActivity(intent);
                }
            });
            // The thumbnail URL comes from filling the youtube_image_hddefault resource pattern
            // with the video id.
            previewImage.setImageURI(Uri.parse(String.format(context.getString(R.string.youtube_image_hddefault), videoId)));
        }
    }

    // 提交資料
    void submitPost() {
        // Network work runs on a new thread. The loading dialog and every UI update go through
        // handler, so they happen on the main thread.
        new Thread() {

            @Override
            public void run() {
                // The dialog is shown by posting to the main thread, so it can appear a moment
                // after the upload starts.
                toggleLoading(true);
                try {
                    // A tag on previewImage means a YouTube link is attached; otherwise the images
                    // are uploaded.
                    if (previewImage.getTag() == null) {
                        submitPush();
                    } else {
                        submitYoutube(previewImage.getTag().toString());
                    }
                } catch (Exception e) {
                    // A failed submit closes the dialog and tells the user the post was not saved.
                    Log.e("KF", "submitPost failed", e);
                    toggleLoading(false);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog dialog = new AlertDialog();
                            dialog.showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), null, null, null, "貼文送出失敗，請稍後再試");
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Shrinks a bitmap to at most about 181760 pixels while keeping its aspect ratio. Bitmaps at
     * or under the cap are redrawn at scale 1.
     */
    private Bitmap scaleBitmap(Bitmap bitmap) {
        // 最大像素數 181760
        float rate = 1;
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int imgSize = width * height;
        // Each side is scaled by the square root of the pixel ratio, so the area lands near the
        // cap. For example, 1000 by 800 pixels gives sqrt(181760/800000) ≈ 0.477, or about 477 by
        // 381.
        if (imgSize > 181760) {
            float nowValue = (float) 181760 / (float) imgSize;
            rate = (float) Math.sqrt(nowValue);
        }
        Matrix matrix = new Matrix();
        matrix.postScale(rate, rate);
        // Filtering is turned on, so a downscaled image is smoothed and does not get blocky.
        Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
        return resizeBmp;
    }

    /**
     * Shows or cancels the shared loading dialog on the main thread, and can be called from any
     * thread.
     */
    private void toggleLoading(final boolean isShow) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Skips when the activity is finishing, since a dialog should not be shown or
                // touched once the window is going away.
                if (!((Activity) context).isFinishing() && loadingDialog != null) {
                    if (isShow) {
                        loadingDialog.show();
                    } else {
                        loadingDialog.cancel();
                    }
                }
            }
        });
    }

    // submit youtube
    private void submitYoutube(String youtube) throws Exception {
        // Sends a YouTube post to the push_youtube_domain URL. It uses the same form fields as
        // submitPush plus a youtube field, and no file parts.
        String memberToken
                = AppUtil.getMemberToken(context);
        if (!"".equals(memberToken)) {
            // Uses a separate endpoint from image posts; an id is still sent when editing, so an
            // edited post can switch from images to a link.
            String domainUrl = context.getString(R.string.push_youtube_domain);
            String title = titleEdit.getText().toString();
            MultipartUtility utility = new MultipartUtility(domainUrl, "UTF-8");
            // add has id if exist
            if (pushItem != null) {
                utility.addFormField("id", pushItem.id);
            }
            // add release date
            utility.addFormField("show_time", releaseDateView.getVisibility() == View.VISIBLE ? releaseDateView.getText().toString()
                    : dateFormat.format(new Date()));
            // others
            utility.addFormField("memberToken", memberToken);
            utility.addFormField("name", title);
            utility.addFormField("content", contentEdit.getText().toString());
            utility.addFormField("status", "1");
            utility.addFormField("point", AppUtil.isInteger(pointView.getText().toString()) ? pointView.getText().toString() : "0");
            utility.addFormField("rebot_type", "1");
            // The value is the full link string taken from previewImage's tag.
            utility.addFormField("youtube", youtube);
            Log.d("KF", "youtube = " + youtube);
            // The reply is handled the same way as in submitPush: it is read only when finish
            // returns exactly one line.
            List<String> responses = utility.finish();
            toggleLoading(false); // close loading dialog
            if (responses != null && responses.size() == 1) {
                responseBody = responses.get(0);
                handler.post(resultTask);
            }
        }
    }

    // transform bitmap to stream
    private InputStream bitmapToStream(Bitmap bitmap) {
        // Scaled again before encoding; a bitmap already scaled by the loader is at or near the
        // cap, so this usually changes little.
        bitmap = scaleBitmap(bitmap);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Encoded as JPEG at quality 100 into memory, so the whole image is held as bytes before
        // it becomes the upload stream.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        InputStream isBm = new ByteArrayInputStream(byteArray);
        return isBm;
    }

}
