/*
 * Adds behaviour to the title bar. The constructors build the base bar and make the back icon
 * finish the hosting Activity. Most set methods first call the matching builder in the parent and
 * then attach the caller's listener. setEdit wires an edit mode in which cancel and finish replace
 * the edit, back and search icons, and finish commits favourites through ApiUtil. Several methods
 * use views that only other set methods create, so callers must build those controls first.
 */
package com.talrevex.chipquarterback.object.title;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.activity.ActivityChipsObserved;
import com.talrevex.chipquarterback.activity.ActivityPurchasing;
import com.talrevex.chipquarterback.object.Favourite.FavouriteView;
import com.talrevex.chipquarterback.object.delayListener.DelayClickListener;
import com.talrevex.chipquarterback.utils.http.HttpApiUtil;
import com.talrevex.chipquarterback.utils.kf.ApiUtil;
import com.talrevex.chipquarterback.utils.kf.AppUtil;

public class TitleView extends LayoutTitleView
{
    public TitleView (Context context)
    {
        super (context);

        // Builds the bar and binds the default back action; the XML constructor does the same.
        this.initTitleView ();


    }

    public TitleView (Context context, @Nullable AttributeSet attrs)
    {
        super (context, attrs);

        this.initTitleView ();
    }

    public void setBackBtnBackground(int res){
        if(backButton != null)
            backButton.setImageResource(res);
    }

    void initTitleView ()
    {
        // initTitleBar must run first because bindBackClick uses backButton.
        this.initTitleBar ();

        this.bindBackClick ();

    }

    /**
     * Replaces the default finish-on-back listener, since a view keeps only one click listener.
     */
    public void setbackListener(OnClickListener 動作)
        {
            backButton.setOnClickListener (動作);
        }

    private void bindBackClick ()
    {
        // The click casts context to Activity, so this view must be created with an Activity
        // context; any other context makes the cast throw ClassCastException on tap.
        this.backButton.setOnClickListener (
                new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                    ((Activity)context).finish();

            }
        }
        );
    }

    public void setRefreshListener (View.OnClickListener onClickListener)
    {
        // Each call adds another refresh icon to the layout and binds the listener to the newest
        // one.
        super.initRefreshButton ();
        if (null != this.refreshButton)
        {
            this.refreshButton.setOnClickListener (onClickListener);
        }
    }

    public ImageView[] getArrowButtons ()
    {
        // Both arrows start GONE, so callers must set them visible after fetching them.
        ImageView[] result = {this.arrowLeft, this.arrowRight};
        return result;
    }

    public void setRightButtonListener (String text,
                             OnClickListener onClickListener)
    {
       // Calls the parent builder directly, so the label-based navigation in this class's
       // setRightButton override is not attached; only the given listener is.
       super.setRightButton (text);
        this.rightButton.setOnClickListener (onClickListener);
    }

    public void setTitle(String 物件)
    {
        this.titleText.setText(物件);
    }

    public void setBackButtonVisibility (int visibility)
    {
        this.backButton.setVisibility (visibility);
    }

    /**
     * Callback for the favourite commit. On action "finish" it reloads the list from
     * AppApplication.itemGroupPools if a FavouriteView was given to setEdit. Any other action is
     * ignored.
     */
    private HttpApiUtil.OnHttpApiFinishListener onFinishListener = (action, command) ->
    {

        if ("finish".equals (action))
        {
            if(null != this.favouriteView)
            {
                this.favouriteView.setListData (AppApplication.itemGroupPools);
            }

        }
    };

    /**
     * Builds the edit, cancel and finish buttons and binds their listeners. The listeners switch
     * between the normal set (edit, back, search) and the edit set (cancel, finish), calling
     * fav.initFilterView on each switch. Cancel also calls reloadGroupsIfAny. Finish commits
     * favourites only when the member token is not empty.
     */
    public void setEdit (FavouriteView fav)
    {
        this.favouriteView = fav;
        super.initEditButton ();
        super.initCancelButton ();
        super.initFinishButton ();
        this.editButton.setOnClickListener (
                new DelayClickListener (1500)
                {
                    @Override
                    public void onDelayedClick (View v)
                    {
                        // searchButton exists only after setSearchListener, hence the null checks
                        // in these listeners.
                        if(searchButton!=null)
                            searchButton.setVisibility (View.GONE);
                        editButton.setVisibility (View.GONE);
                        backButton.setVisibility (View.GONE);
                        cancelButton.setVisibility (View.VISIBLE);
                        finishButton.setVisibility (View.VISIBLE);

                        fav.initFilterView ();
                    }
                }
        );
        this.cancelButton.setOnClickListener (
                new DelayClickListener (1500)
                {
                    @Override
                    public void onDelayedClick (View v)
                    {

                        if(searchButton!=null){
                            searchButton.setVisibility (View.VISIBLE);
                        }
                        editButton.setVisibility (View.VISIBLE);
                        backButton.setVisibility (View.VISIBLE);
                        cancelButton.setVisibility (View.GONE);
                        finishButton.setVisibility (View.GONE);

                        fav.initFilterView ();
                        fav.reloadGroupsIfAny ();
                    }
                }
        );
        this.finishButton.setOnClickListener (
                new DelayClickListener (1500)
                {
                    @Override
                    public void onDelayedClick (View v)
                    {
                        if(searchButton!=null)
                            searchButton.setVisibility (View.VISIBLE);
                        editButton.setVisibility (View.VISIBLE);
                        backButton.setVisibility (View.VISIBLE);
                        cancelButton.setVisibility (View.GONE);
                        finishButton.setVisibility (View.GONE);

                        fav.initFilterView ();

                        String token = AppUtil.getMemberToken (context);
                        if (!"".equals (token))
                        {
                            // onFinishListener refreshes favouriteView once the commit reports
                            // finish.
                            ApiUtil.commitFavourite (context, token,
                                                     onFinishListener
                            );
                        }
                    }
                }
        );
    }

    public TextView getCancelButton(){return this.cancelButton;}

    public void setHistory (DelayClickListener delayClickListener)
    {
        super.prepareHistory ();
        // historyButton is created only by initFilterAndHistory and prepareHistory adds nothing,
        // so setFilterAndHistoryListeners must run before this.
        this.historyButton.setOnClickListener (delayClickListener);
    }

    /**
     * With items, shows the edit icon only while finish is GONE, so an edit already in progress is
     * left as it is. With no items, leaves edit mode and asks favouriteView for its add control.
     * That branch uses searchButton and the edit-mode buttons without checks, so setEdit and
     * setSearchListener must have run.
     */
    public void updateFavouriteState (FavouriteView favouriteView, boolean isNotEmpty)
    {
        if (isNotEmpty)
        {
            if (null != this.finishButton && View.GONE == this.finishButton.getVisibility ())
            {
                this.editButton.setVisibility (View.VISIBLE);
            }
        }
        else
        {
            this.editButton.setVisibility (View.GONE);
            this.cancelButton.setVisibility (View.GONE);
            this.finishButton.setVisibility (View.GONE);
            this.backButton.setVisibility (View.VISIBLE);
            this.searchButton.setVisibility (View.VISIBLE);
            favouriteView.initAddButton ();
        }
    }

    public void setFavouriteDefault (FavouriteView favouriteView)
    {
        // Acts only while edit mode is on (finish visible): restores the normal icons and resets
        // the filter view. It uses searchButton unchecked.
        if (null != this.finishButton && View.VISIBLE == this.finishButton.getVisibility ())
        {
            this.editButton.setVisibility (View.VISIBLE);
            this.backButton.setVisibility (View.VISIBLE);
            this.cancelButton.setVisibility (View.GONE);
            this.finishButton.setVisibility (View.GONE);
            this.searchButton.setVisibility (View.VISIBLE);
            favouriteView.initFilterView ();
        }
    }

    public void setSearchListener (DelayClickListener listener, int rule)
    {
        super.setSearch (rule);
        this.searchButton.setOnClickListener (listener);
    }

    public void setPushEditListeners (int rule, OnClickListener push, OnClickListener edit)
    {
        // The edit listener is bound only for ALIGN_PARENT_RIGHT, the one rule under which
        // setPushEdit builds its text button.
        super.setPushEdit (rule);
        this.pushEditButton.setOnClickListener (push);

        if (RelativeLayout.ALIGN_PARENT_RIGHT == rule)
        {
            if (null != this.rightButton)
            {
                this.rightButton.setOnClickListener (edit);
            }
        }
    }

    public void setFilterAndHistoryListeners (DelayClickListener listenerAdd,DelayClickListener listenerfoot,DelayClickListener listenerFilter, DelayClickListener listenerHistory)
    {
        // Every control bound below is created by this call, so none of the four fields is null
        // here.
        super.initFilterAndHistory ();
        this.addButton.setOnClickListener (listenerAdd);
        this.pageFooterButton.setOnClickListener (listenerfoot);
        this.btnFilter.setOnClickListener (listenerFilter);
        this.historyButton.setOnClickListener (listenerHistory);
    }

    @Override
    public void setRightButton (final String text)
    {
        // A tap opens a screen only for the two labels matched below; any other text gets a
        // listener that does nothing.
        super.setRightButton (text);

        this.rightButton.setOnClickListener (new OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                if ("儲值".equals (text))
                {
                    Intent intent = new Intent (context, ActivityPurchasing.class);
                    context.startActivity (intent);
                }else if("觀察".equals (text)){
                    Intent intent = new Intent (context, ActivityChipsObserved.class);
                    context.startActivity (intent);
                }
            }
        });
    }


    public void setOKeyAdd(DelayClickListener listener){

        // Builds a separate add icon at the left edge and replaces any addButton set by
        // initFilterAndHistory.
        super.initAddButton ();
        this.addButton.setOnClickListener (listener);


    }


    public void setCenterRightButtonListener (String text, OnClickListener onClickListener)
    {
        super.setCenterRightButton (text);
        this.centerRightButton.setOnClickListener (onClickListener);
    }
    public void showStockOrderButton(){
        // Requires setStockOrder first; that call creates the button hidden.
        this.stockOrderButton.setVisibility (View.VISIBLE);
    }
    public void setStockOrder (OnClickListener onClickListener)
    {
        super.initStockOrderButton ();
        this.stockOrderButton.setOnClickListener (onClickListener);
    }

    /**
     * Call after setStockOrder to place the add icon left of the order button; otherwise the icon
     * takes the right edge.
     */
    public void setStockAdd (OnClickListener onClickListener)
    {
        super.initStockAddButton ();
        this.stockAddButton.setOnClickListener (onClickListener);
    }



    /**
     * Only switches between VISIBLE and GONE; the button itself is created by the base bar setup.
     */
    public void setRightList (boolean visible)
    {
        if (visible)
        {
            this.rightListButton.setVisibility (View.VISIBLE);
        }
        else
        {
            this.rightListButton.setVisibility (View.GONE);
        }
    }
}
