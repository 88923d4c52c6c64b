/*
 * Shows a scrolling list of news flashes under a title bar, with every row's views built in code
 * rather than inflated. The outer view owns one MessageAdapter: setList hands new items to it, and
 * getList reads its live backing list. On each bind the adapter rewrites the item's dateTime from
 * an ISO-like form into a slash-separated form. It then fills the message, link and source text
 * and wires the link to open the item's url. Each row holds a date line, a fixed icon and a
 * rounded card whose left edge carries a small outward triangle, like a chat bubble.
 */
package com.talrevex.chipquarterback.object.news;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.RoundedCornerTreatment;
import com.google.android.material.shape.ShapePath;
import com.google.android.material.shape.TriangleEdgeTreatment;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.News;
import com.talrevex.chipquarterback.object.title.TitleView;
import com.talrevex.chipquarterback.utils.base.BaseLinearLayout;
import com.talrevex.capitalorder.utils.H5;
import com.project.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewsView extends BaseLinearLayout {

    private TitleView titleView;
    /**
     * Created with the view so that setList works right after construction; initView attaches this
     * same instance to the RecyclerView.
     */
    private MessageAdapter adapter = new MessageAdapter();

    public NewsView(Context context) {
        super(context);
        initView();
    }

    /**
     * Returns the adapter's own backing list, not a copy, so edits made through it are not
     * announced to the RecyclerView until something calls a notify method.
     */
    public List<News> getList() {
        return adapter.newsList;
    }

    /**
     * The items are copied into the adapter, so the caller's list itself is not kept.
     */
    public void setList(List<News> newsList){
        adapter.updateList(newsList);
    }

    /**
     * Stacks the title bar and a RecyclerView vertically on the base layout; the RecyclerView is
     * MATCH_PARENT both ways, so it fills the space under the title.
     */
    private void initView() {
        layout.setBackgroundResource(R.mipmap.bg_normal);
        layout.setOrientation(LinearLayout.VERTICAL);

        titleView = new TitleView(context);
        titleView.setTitle("快訊");
        titleView.setBackgroundColor(getResources().getColor(R.color.bg_title));
        titleView.setBackButtonVisibility(View.VISIBLE);

        layout.addView(titleView);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        layout.addView(recyclerView, params);
    }

    private class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageItemViewHolder> {

        private List<News> newsList = new ArrayList<>();

        @Override
        public int getItemCount() {
            return newsList.size();
        }

        /**
         * Clears first and then copies, so passing the adapter's own list (as returned by getList)
         * leaves it empty. notifyDataSetChanged rebinds every visible row.
         */
        public void updateList(List<News> newsList) {
            this.newsList.clear();
            this.newsList.addAll(newsList);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public MessageItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MessageItemViewHolder(new LinearLayout(context));
        }

        @Override
        public void onBindViewHolder(@NonNull MessageItemViewHolder holder, int position) {

            News news = newsList.get(position);

            // The link line is built as HTML: a white label followed by the underlined url in
            // light blue, rendered by Html.fromHtml below.
            String link = String.format("%s<u>%s</u>", H5.colorText("#FFFFFF", "快訊連結："), H5.colorText("#75CAFD", news.url));

            // Normalises the timestamp in place on the News object. For a value shaped like
            // yyyy-MM-ddTHH:mm:ss+08:00, the T becomes a space and everything from the last plus
            // sign is cut, leaving yyyy-MM-dd HH:mm:ss. Only a plus offset is cut; other suffixes
            // stay in the text.
            news.dateTime = news.dateTime.replace("T", " ");
            if (news.dateTime.contains("+")) {
                news.dateTime = news.dateTime.substring(0, news.dateTime.lastIndexOf("+"));
            }

            // Re-parses the cleaned value and writes it back with slashes, so yyyy-MM-dd HH:mm:ss
            // becomes yyyy/MM/dd HH:mm:ss. If parsing fails, the exception is only printed and
            // dateTime keeps the text from the steps above.
            try {
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(news.dateTime);
                news.dateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            holder.messageView.setText(news.message);
            holder.dateView.setText(news.dateTime);
            holder.linkView.setText(Html.fromHtml(link));
            holder.linkView.setMovementMethod(LinkMovementMethod.getInstance());
            holder.sourceView.setText(String.format("來源：%s", news.from));
            // Opens news.url through an ACTION_VIEW intent started from the view's context. The
            // listener is replaced on every bind, so a recycled row opens the url of its current
            // item.
            holder.linkView.setOnClickListener(v -> {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(news.url));
                context.startActivity(browserIntent);
            });
        }

        /**
         * Holds direct references to the row's text views so binding needs no lookups; the icon is
         * set once here and never changed on bind.
         */
        class MessageItemViewHolder extends RecyclerView.ViewHolder {

            public TextView dateView;
            public ImageView iconView;
            public TextView messageView;
            public TextView linkView;
            public TextView sourceView;

            public MessageItemViewHolder(@NonNull View itemView) {
                super(itemView);

                // Base spacing passed to Utils.dpToPx for the date margin and for the text
                // paddings inside the card.
                int textPadding = 10;

                ViewGroup.LayoutParams itemParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                itemView.setLayoutParams(itemParams);

                LinearLayout.LayoutParams params;

                LinearLayout rootLayout = (LinearLayout)itemView;
                rootLayout.setOrientation(LinearLayout.VERTICAL);

                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(Utils.dpToPx(textPadding, context),0,0,0);
                dateView = new TextView(context);
                dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                dateView.setTextColor(Color.WHITE);
                rootLayout.addView(dateView, params);

                // The horizontal row below the date gets 10 on the left, top and right and 20 at
                // the bottom, which separates consecutive items.
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(
                        Utils.dpToPx(textPadding, context),
                        Utils.dpToPx(textPadding, context),
                        Utils.dpToPx(textPadding, context),
                        Utils.dpToPx(20, context)
                );
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                rootLayout.addView(linearLayout, params);

                params = new LinearLayout.LayoutParams(Utils.dpToPx(36, context), Utils.dpToPx(36, context));
                params.setMargins(0, 0, Utils.dpToPx(10, context), 0);
                iconView = new ImageView(context);
                iconView.setImageResource(R.mipmap.ico_page_robot);
                linearLayout.addView(iconView, params);

                RelativeLayout root2Layout = new RelativeLayout(context);
                root2Layout.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                // The 8 of left padding matches the triangle size below. Turning off clipping lets
                // the triangle, which points outward past the card's left edge, draw into that
                // padding.
                root2Layout.setPadding(Utils.dpToPx(8, context), 0, 0, 0);
                root2Layout.setClipChildren(false);
                root2Layout.setClipToPadding(false);

                MaterialCardView materialCardView = new MaterialCardView(context);
                RelativeLayout.LayoutParams cardParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // TriangleEdgeTreatment with inside set to false puts an outward triangle of size
                // 8 on the left edge, while every corner is rounded with size 5.
                materialCardView.setShapeAppearanceModel(
                        materialCardView.getShapeAppearanceModel()
                                .toBuilder()
                                .setLeftEdge(new TriangleEdgeTreatment(Utils.dpToPx(8, context), false){
                                    // The center handed to the parent is length minus dpToPx(18)
                                    // plus dpToPx(3), so the triangle stays about 15 from the end
                                    // of the edge however tall the card is. With a factor of 1, an
                                    // edge of 100 gives a center of 85.
                                    @Override
                                    public void getEdgePath(float length, float center, float interpolation, @NonNull ShapePath shapePath) {
                                        // the triangle is placed relative to the edge length
                                        center = length - Utils.dpToPx(18, context) + Utils.dpToPx(3, context);
                                        super.getEdgePath(length, center, interpolation, shapePath);
                                    }
                                })
                                .setAllCorners(new RoundedCornerTreatment())
                                .setAllCornerSizes(Utils.dpToPx(5, context))
                                .build());

                // Shape
                MaterialShapeDrawable shapeDrawable = new MaterialShapeDrawable(materialCardView.getShapeAppearanceModel());
                // The background drawable reuses the card's shape model, so the solid fill follows
                // the triangle and the rounded corners.
                shapeDrawable.setTint(Color.parseColor("#192b53"));
                shapeDrawable.setPaintStyle(Paint.Style.FILL);
                materialCardView.setBackground(shapeDrawable);

                root2Layout.addView(materialCardView, cardParams);

                linearLayout.addView(root2Layout);

                LinearLayout contentLayout = new LinearLayout(context);
                contentLayout.setOrientation(LinearLayout.VERTICAL);
                materialCardView.addView(contentLayout);


                // One LayoutParams instance is shared by the message, link and source views, so
                // all three get weight 1 and a right margin of 7; changing it later changes all
                // three.
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0,0, Utils.dpToPx(7, context), 0);
                params.weight = 1;
                messageView = new TextView(context);
                messageView.setPadding(Utils.dpToPx(textPadding, context), Utils.dpToPx(textPadding, context), 0, Utils.dpToPx(textPadding, context));
                messageView.setTextColor(Color.WHITE);
                messageView.setSingleLine(false);
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                contentLayout.addView(messageView, params);

                linkView = new TextView(context);
                linkView.setPadding(Utils.dpToPx(textPadding, context), 0, 0, Utils.dpToPx(textPadding, context));
                linkView.setSingleLine(false);
                linkView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                contentLayout.addView(linkView, params);

                sourceView = new TextView(context);
                sourceView.setPadding(Utils.dpToPx(textPadding, context), 0, 0, Utils.dpToPx(textPadding, context));
                sourceView.setTextColor(Color.WHITE);
                sourceView.setSingleLine(true);
                sourceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                contentLayout.addView(sourceView, params);
            }
        }
    }
}
