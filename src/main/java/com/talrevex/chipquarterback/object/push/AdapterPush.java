/*
 * Paged list adapter for broadcast posts. Each row shows a post's title, text, a main image or
 * video thumbnail and up to nine extra images, or a lock panel when the post costs points and is
 * not bought. Rows are diffed by id and by every displayed field. onBindViewHolder first hides
 * every optional part and then reveals what the item needs. Edit, delete and unlock clicks go to
 * the PushListener with a position or item tag on the view. Image taps, downloads and shares are
 * handled here.
 */
package com.talrevex.chipquarterback.object.push;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.activity.ActivityWeb;
import com.talrevex.chipquarterback.activity.ActivityYoutube;
import com.talrevex.chipquarterback.domain.ItemPush;
import com.talrevex.chipquarterback.object.delayListener.DelayClickListener;
import com.talrevex.chipquarterback.utils.FridgeUtil;
import com.talrevex.chipquarterback.utils.http.AnalyzeJson;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.capitalorder.utils.H5;
import com.talrevex.chipquarterback.utils.kf.ResizeUtil;
import com.talrevex.chipquarterback.utils.kf.YoutubeUtil;
import com.project.util.AlertDialog;
import com.project.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AdapterPush extends PagedListAdapter<ItemPush, AdapterPush.ViewHolder> {
    /**
     * Used only by setQuery, to turn a raw query into the key that decides admin mode.
     */
    private AnalyzeJson analyzeJson;
    private Context context;
    private ResizeUtil resizeUtil;
    private PushListener pushListener;
    /**
     * Stays empty until setQuery is called, so by default every row binds in the normal, non-admin
     * mode.
     */
    private String query = "";
    /**
     * Edit and delete forward the clicked view, whose tag the bind lambdas set to the current
     * adapter position. All three forwarders do nothing when no listener was given.
     */
    private DelayClickListener editListener = new DelayClickListener(1500) {
        @Override
        public void onDelayedClick(View view) {
            if (AdapterPush.this.pushListener != null) {
                AdapterPush.this.pushListener.onEdit(view);
            }

        }
    };
    private DelayClickListener deleteListener = new DelayClickListener(1500) {
        @Override
        public void onDelayedClick(View view) {
            if (AdapterPush.this.pushListener != null) {
                AdapterPush.this.pushListener.onDelete(view);
            }

        }
    };
    private DelayClickListener unlockListener = new DelayClickListener(1500) {
        @Override
        public void onDelayedClick(View view) {
            if (AdapterPush.this.pushListener != null) {
                AdapterPush.this.pushListener.onUnlock(view);
            }

        }
    };
    /**
     * Shared by the main image and all nine extra slots, which the bind code tags with the post
     * and the image URL.
     */
    private DelayClickListener imageClickListener = new DelayClickListener(1500) {
        @Override
        public void onDelayedClick(View view) {
            try {
                ItemPush data = (ItemPush)view.getTag(R.id.push_data);
                String url = view.getTag(R.id.push_image_url) == null ? "" : view.getTag(R.id.push_image_url).toString();
                // The web screen opens only when the clicked view carries a URL, and the video
                // check below runs on its own. Tapping the thumbnail of a video post with no main
                // image URL goes straight to the video; a view with both a URL and a video starts
                // both screens.
                if (!AppUtil.isEmpty(url)) {
                    (new FridgeUtil(AdapterPush.this.context)).sendEvent("click", "broadcastImage", "廣播頁點選圖片", data.releaseTime);
                    Intent intent = new Intent(AdapterPush.this.context, ActivityWeb.class);
                    intent.putExtra("title_string", data.content);
                    intent.putExtra("url_string", url);
                    AdapterPush.this.context.startActivity(intent);
                }

                if (data.youtube != null && !"".equals(data.youtube)) {
                    Intent intent = new Intent(AdapterPush.this.context, ActivityYoutube.class);
                    intent.putExtra("id", "");
                    intent.putExtra("video_id", YoutubeUtil.getVideoId(data.youtube));
                    AdapterPush.this.context.startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Two items are the same post when their ids match, including two null ids under
     * Objects.equals. Contents compare every field the row displays, so a change to any of them
     * rebinds the row.
     */
    private static final DiffUtil.ItemCallback<ItemPush> DIFF_CALLBACK = new DiffUtil.ItemCallback<ItemPush>() {
        @Override
        public boolean areItemsTheSame(@NonNull ItemPush oldItem, @NonNull ItemPush newItem) {
            return Objects.equals(oldItem.id, newItem.id);
        }

        @Override
        public boolean areContentsTheSame(@NonNull ItemPush oldItem, @NonNull ItemPush newItem) {
            return Objects.equals(oldItem.content, newItem.content)
                    && Objects.equals(oldItem.name, newItem.name)
                    && Objects.equals(oldItem.point, newItem.point)
                    && Objects.equals(oldItem.isBuy, newItem.isBuy)
                    && Objects.equals(oldItem.releaseTime, newItem.releaseTime)
                    && Objects.equals(oldItem.youtube, newItem.youtube)
                    && Objects.equals(oldItem.images, newItem.images)
                    && Objects.equals(oldItem.images1, newItem.images1)
                    && Objects.equals(oldItem.images2, newItem.images2)
                    && Objects.equals(oldItem.images3, newItem.images3)
                    && Objects.equals(oldItem.images4, newItem.images4)
                    && Objects.equals(oldItem.images5, newItem.images5)
                    && Objects.equals(oldItem.images6, newItem.images6)
                    && Objects.equals(oldItem.images7, newItem.images7)
                    && Objects.equals(oldItem.images8, newItem.images8)
                    && Objects.equals(oldItem.images9, newItem.images9);
        }
    };

    /**
     * The context must be an Activity if the download button is used, because the permission
     * request casts it.
     */
    public AdapterPush(Context context, AnalyzeJson analyzeJson, PushListener pushListener) {
        super(DIFF_CALLBACK);
        this.context = context;
        this.analyzeJson = analyzeJson;
        this.pushListener = pushListener;
        this.resizeUtil = new ResizeUtil(context);
    }

    @Override
    @NonNull
    public AdapterPush.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without a parent, so the root's XML layout params are dropped; the ViewHolder
        // constructor sets its own instead.
        View view = LayoutInflater.from(this.context).inflate(R.layout.adapter_push_view, (ViewGroup)null, false);
        return new AdapterPush.ViewHolder(view);
    }

    /**
     * Rows already bound keep their admin or normal state until they are bound again.
     */
    public void setQuery(String query) {
        this.query = this.analyzeJson.getAdminKey(query, this.context.getString(R.string.api_query_admin));
    }

    @Override
    public void onBindViewHolder(@NonNull final AdapterPush.ViewHolder holder, int position) {
        // getItem returns null for a paged placeholder, and requireNonNull below then throws a
        // NullPointerException.
        final ItemPush item = this.getItem(position);
        // Holders are recycled, so every optional view is hidden first; without this reset, a row
        // could still show the images, buttons or lock of the post it displayed before.
        holder.editLayout.setVisibility(View.GONE);
        holder.deleteLayout.setVisibility(View.GONE);
        holder.downloadButton.setVisibility(View.GONE);
        // These are bind-time position tags. The admin click lambdas overwrite them with
        // getAdapterPosition at click time, so onEdit and onDelete get the row's current position
        // even after inserts or removals above it.
        holder.editLayout.setTag(position);
        holder.deleteLayout.setTag(position);
        holder.playButton.setVisibility(View.GONE);
        holder.header.setBackgroundResource(R.mipmap.ico_page_dafult_user);
        // The avatar and author name are the same for every row; only the time comes from the
        // item.
        holder.nameText.setText("陳志明");
        holder.timeText.setText(Objects.requireNonNull(item).releaseTime);
        holder.lockLayout.setVisibility(View.GONE);
        holder.fakeLockLayout.setVisibility(View.GONE);
        holder.contentLayout.setVisibility(View.GONE);
        holder.contentText.setVisibility(View.GONE);
        holder.mainImage.setVisibility(View.GONE);
        for (SimpleDraweeView image : holder.images) {
            image.setVisibility(View.GONE);
        }

        // Admin accounts can edit and delete posts and see every post unlocked
        if ("_KeKeKe".equals(this.query)) {
            holder.editLayout.setVisibility(View.VISIBLE);
            holder.deleteLayout.setVisibility(View.VISIBLE);
            holder.editLayout.setOnClickListener(v -> {
                v.setTag(holder.getAdapterPosition());
                this.editListener.onClick(v);
            });
            holder.deleteLayout.setOnClickListener(v -> {
                v.setTag(holder.getAdapterPosition());
                this.deleteListener.onClick(v);
            });
            // Writes to the item object held by the paged list, so the unlocked branch below runs,
            // and the post stays marked bought on that object for later binds.
            item.isBuy = "1";
        } else {
            // Clears admin listeners that a recycled holder may still carry from an admin bind.
            holder.editLayout.setOnClickListener((View.OnClickListener)null);
            holder.deleteLayout.setOnClickListener((View.OnClickListener)null);
        }

        // A post is shown in full when it costs nothing or is bought. For example, point "5" with
        // isBuy "0" falls to the lock panel, while point "0" shows whatever isBuy holds.
        if ("0".equals(item.point) || "1".equals(item.isBuy)) {
            holder.contentLayout.setVisibility(View.VISIBLE);
            holder.contentText.setVisibility(View.VISIBLE);
            // The title is the name in bold, one size step larger; the content follows after a
            // line break only when it is non-empty.
            String tag = H5.wrapBold(H5.wrapBig(item.name, 1));
            if (!AppUtil.isEmpty(item.content)) {
                tag = H5.wrapBold(H5.wrapBig(item.name, 1)) + "<BR>" + item.content;
            }

            holder.contentText.setText(Html.fromHtml(tag));
            // A main image also makes the download button available.
            if (!AppUtil.isEmpty(item.images)) {
                holder.mainImage.setTag(R.id.push_data, item);
                holder.mainImage.setTag(R.id.push_image_url, item.images);
                holder.mainImage.setVisibility(View.VISIBLE);
                holder.downloadButton.setVisibility(View.VISIBLE);
                AppUtil.loadImage(this.context, Uri.parse(item.images), holder.mainImage);
            }

            // The nine extra URLs fill holder.images slots 0 to 8 in order; an empty URL leaves
            // its slot hidden from the reset.
            this.bindImages(holder, item, new String[]{item.images1, item.images2, item.images3, item.images4, item.images5, item.images6, item.images7, item.images8, item.images9});
            // Runs after bindImages, so for a video post the download button ends hidden even when
            // extra images made it visible. The main image then shows the video thumbnail but
            // keeps item.images as its URL tag.
            if (item.youtube != null && !"".equals(item.youtube)) {
                holder.mainImage.setTag(R.id.push_data, item);
                holder.mainImage.setTag(R.id.push_image_url, item.images);
                holder.mainImage.setVisibility(View.VISIBLE);
                holder.downloadButton.setVisibility(View.GONE);
                AppUtil.loadImage(this.context, Uri.parse(YoutubeUtil.getThumbnailUrl(YoutubeUtil.getVideoId(item.youtube))), holder.mainImage);
                holder.playButton.setVisibility(View.VISIBLE);
            }
        } else {
            holder.lockLayout.setVisibility(View.VISIBLE);
            // A null point gives a generic unlock label; otherwise the point count is put in front
            // of the coin-unlock suffix, so point "5" reads "5枚解鎖".
            holder.unlockButton.setText(item.point == null ? "我要解鎖" : item.point + "枚解鎖");
            // onUnlock reads the post from this tag.
            holder.unlockButton.setTag(item);
            // The download button is still hidden from the reset here, so this hides the edit
            // layout's first child.
            holder.editLayout.getChildAt(0).setVisibility(holder.downloadButton.getVisibility());
            // A non-empty name adds a bold teaser title over the lock mask.
            if (!AppUtil.isEmpty(item.name)) {
                holder.fakeLockLayout.setVisibility(View.VISIBLE);
                holder.fakeLockText.setText(Html.fromHtml(H5.wrapBold(H5.wrapBig(item.name, 1))));
            }

            // Returns early, so no download or share listener is attached in this bind for a
            // locked row.
            return;
        }

        // Mirrors the download button: the edit layout's first child is visible only when some
        // image is shown and the post is not a video.
        holder.editLayout.getChildAt(0).setVisibility(holder.downloadButton.getVisibility());
        // Set on every unlocked bind, so the closure captures this row's item and holder; saving
        // runs only after the confirmation dialog's button is pressed.
        holder.downloadButton.setOnClickListener(new DelayClickListener(1500) {
            @Override
            public void onDelayedClick(View view) {
                (new AlertDialog()).show(AdapterPush.this.context, AdapterPush.this.context.getString(R.string.alert_button_ok), (dialog) -> {
                    dialog.dismiss();
                    // A result of 0 means granted. Otherwise storage permission is requested with
                    // code 1 and nothing is saved, so the user must tap download again after
                    // granting.
                    if (ContextCompat.checkSelfPermission(AdapterPush.this.context, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                        ActivityCompat.requestPermissions((Activity)AdapterPush.this.context, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
                    } else {
                        (new FridgeUtil(AdapterPush.this.context)).sendEvent("click", "broadcastImageDownload", "廣播頁下載圖片", item.releaseTime);
                        // Passes the main image and all nine slots, ten views in all; saveImages
                        // passes over the hidden ones.
                        AdapterPush.this.saveImages(holder.mainImage, holder.images.get(0), holder.images.get(1), holder.images.get(2), holder.images.get(3), holder.images.get(4), holder.images.get(5), holder.images.get(6), holder.images.get(7), holder.images.get(8));
                    }

                }, "open", null, "是否確定要下載 ?");
            }
        });
        // Shares the main image's current pixels with a fixed subject, body and link text.
        holder.shareButton.setOnClickListener(new DelayClickListener(1500) {
            @Override
            public void onDelayedClick(View view) {
                AdapterPush.this.shareImage("籌碼四分衛", "BODY", "http://www.google.com", holder.mainImage, "分享到");
            }
        });
    }

    /**
     * imageUrls[i] goes to holder.images.get(i), so more than nine URLs would run past the nine
     * slots the ViewHolder creates. A null or empty array binds nothing.
     */
    private void bindImages(AdapterPush.ViewHolder holder, ItemPush item, String... imageUrls) {
        if (imageUrls != null && imageUrls.length > 0) {
            for(int i = 0; i < imageUrls.length; ++i) {
                String imageUrl = imageUrls[i];
                if (!AppUtil.isEmpty(imageUrl)) {
                    SimpleDraweeView draweeView = holder.images.get(i);
                    draweeView.setTag(R.id.push_data, item);
                    draweeView.setTag(R.id.push_image_url, imageUrl);
                    draweeView.setVisibility(View.VISIBLE);
                    holder.downloadButton.setVisibility(View.VISIBLE);
                    AppUtil.loadImage(this.context, Uri.parse(imageUrl), draweeView);
                }
            }

        }
    }

    /**
     * Worked example: with ten views, three of them visible and one failing insert, count is 9, so
     * the message reports 9 saved and 1 failed. When every visible insert succeeds, count equals
     * images.length and the plain completion message shows.
     */
    private void saveImages(ImageView... images) {
        // Hidden images count as saved; only failed inserts are reported
        int count = 0;

        for (ImageView imageView : images) {
            if (imageView.getVisibility() == View.VISIBLE) {
                try {
                    // Enabling the drawing cache lets getDrawingCache return the view's rendered
                    // bitmap, so what is saved is the scaled on-screen picture.
                    imageView.setDrawingCacheEnabled(true);
                    Bitmap bitmap = imageView.getDrawingCache();
                    MediaStore.Images.Media.insertImage(this.context.getContentResolver(), bitmap, (String)null, (String)null);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
            }

            ++count;
        }

        AlertDialog alertDialog;
        if (count == images.length) {
            alertDialog = new AlertDialog();
            alertDialog.show(this.context, this.context.getString(R.string.alert_button_ok), null, null, null, "儲存完成 !");
        } else {
            alertDialog = new AlertDialog();
            alertDialog.show(this.context, this.context.getString(R.string.alert_button_ok), null, null, null, "成功儲存共" + count + "筆，失敗共" + (images.length - count) + "筆");
        }

    }

    /**
     * Saves the view's rendered bitmap to the media store to get a shareable content URI. When
     * insertImage returns null, the intent goes out as plain text with no image. Any exception is
     * printed and no chooser is shown.
     */
    private void shareImage(String title, String desc, String url, ImageView imageView, String shareTitle) {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("image/*");
        intent.putExtra("android.intent.extra.SUBJECT", title);
        intent.putExtra("android.intent.extra.TITLE", desc);
        intent.putExtra("android.intent.extra.TEXT", url);

        try {
            imageView.setDrawingCacheEnabled(true);
            Bitmap bitmap = imageView.getDrawingCache();
            ContentResolver contentResolver = this.context.getContentResolver();
            String path = MediaStore.Images.Media.insertImage(contentResolver, bitmap, "title", (String)null);
            if (path == null) {
                intent.setType("text/plain");
            } else {
                Uri imageUri = Uri.parse(path);
                intent.putExtra("android.intent.extra.STREAM", imageUri);
            }
            this.context.startActivity(Intent.createChooser(intent, shareTitle));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

     /**
      * The edit and delete views passed in carry an Integer position tag; the unlock view carries
      * its ItemPush.
      */
     interface PushListener {
        void onEdit(View view);

        void onDelete(View view);

        void onUnlock(View view);
    }

    /**
     * Caches a row's views and builds the nine extra image slots once per holder, so each bind
     * only toggles and loads them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView header;
        TextView nameText;
        TextView contentText;
        ImageView playButton;
        TextView timeText;
        TextView downloadButton;
        TextView shareButton;
        LinearLayout contentLayout;
        LinearLayout editLayout;
        LinearLayout deleteLayout;
        RelativeLayout lockLayout;
        TextView unlockButton;
        LinearLayout fakeLockLayout;
        TextView fakeLockText;
        SimpleDraweeView mainImage;
        View rootView;
        List<SimpleDraweeView> images = new ArrayList<>();

        public ViewHolder(View itemView) {
            super(itemView);
            this.header = (ImageView)itemView.findViewById(R.id.adapter_push_view_header);
            this.nameText = (TextView)itemView.findViewById(R.id.adapter_push_view_name);
            this.contentText = (TextView)itemView.findViewById(R.id.adapter_push_view_content);
            this.mainImage = (SimpleDraweeView)itemView.findViewById(R.id.adapter_push_view_kk);
            this.playButton = (ImageView)itemView.findViewById(R.id.adapter_push_view_btn_play);
            this.timeText = (TextView)itemView.findViewById(R.id.adapter_push_view_time);
            this.downloadButton = (TextView)itemView.findViewById(R.id.adapter_push_view_download);
            this.shareButton = (TextView)itemView.findViewById(R.id.adapter_push_view_share);
            this.contentLayout = (LinearLayout)itemView.findViewById(R.id.adapter_push_view_contentlayout);
            this.lockLayout = (RelativeLayout)itemView.findViewById(R.id.adapter_push_view_lock_layout);
            LinearLayout btnLayout = (LinearLayout)itemView.findViewById(R.id.adapter_push_view_btnlayout);
            this.editLayout = (LinearLayout)itemView.findViewById(R.id.adapter_push_view_edit);
            this.deleteLayout = (LinearLayout)itemView.findViewById(R.id.adapter_push_view_delete);
            // Looked up inside lockLayout; its click goes to unlockListener with the ItemPush tag
            // set at bind time.
            this.unlockButton = (TextView)this.lockLayout.findViewById(R.id.view_lock_mask_btn);
            this.fakeLockLayout = (LinearLayout)itemView.findViewById(R.id.view_lock_mask_fake_layout);
            this.fakeLockText = (TextView)itemView.findViewById(R.id.view_lock_mask_fake_txt);
            this.unlockButton.setOnClickListener(AdapterPush.this.unlockListener);
            this.rootView = itemView;
            // Avatar size and row padding are scaled by ResizeUtil rather than given in dp.
            this.header.getLayoutParams().width = AdapterPush.this.resizeUtil.scaleWidth(40);
            this.header.getLayoutParams().height = AdapterPush.this.resizeUtil.scaleWidth(40);
            this.rootView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            this.rootView.setPadding(0, AdapterPush.this.resizeUtil.scaleWidth(15), 0, AdapterPush.this.resizeUtil.scaleWidth(10));
            // Mask 15 combines Linkify's web, email, phone and map flags. LinkMovementMethod makes
            // those links, and any HTML links in the content, clickable.
            this.contentText.setAutoLinkMask(15);
            this.contentText.setMovementMethod(LinkMovementMethod.getInstance());
            this.mainImage.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
            this.mainImage.setOnClickListener(AdapterPush.this.imageClickListener);

            // Nine extra image slots below the main image
            for(int i = 0; i < 9; ++i) {
                // Each slot is 200 dp tall and full width with 10 dp side margins and a 2 dp top
                // margin, on a black background, and uses the shared image click handler.
                SimpleDraweeView image = new SimpleDraweeView(AdapterPush.this.context);
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(200.0F, AdapterPush.this.context));
                imageParams.setMargins(Utils.dpToPx(10.0F, AdapterPush.this.context), Utils.dpToPx(2.0F, AdapterPush.this.context), Utils.dpToPx(10.0F, AdapterPush.this.context), 0);
                image.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
                image.setBackgroundResource(R.color.text_black);
                image.setOnClickListener(AdapterPush.this.imageClickListener);
                ((LinearLayout)this.mainImage.getParent().getParent()).addView(image, imageParams);
                this.images.add(image);
            }

        }
    }
}
