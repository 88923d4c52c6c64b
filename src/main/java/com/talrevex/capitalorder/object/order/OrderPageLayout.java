/*
 * Builds the order page's whole view tree in code, with no XML layout, as a vertical
 * BaseLinearLayout. The page is, from top: a stock name and price header, an empty strip, the
 * price and volume inputs with buy and sell buttons, a depth view with a percent bar, and a
 * five-column inventory summary. Each inner section class is non-static, so it reads the outer
 * context and resizeUtil and builds its views in its own constructor. Each exposes a container
 * that the outer constructor adds in a fixed order. Before any of that, a field initializer finds
 * the page's OrderView in the hosting Activity and takes its plugin and cert.
 */
package com.talrevex.capitalorder.object.order;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talrevex.capitalorder.R;
import com.talrevex.graphview.fifth.FifthOderView;
import com.talrevex.capitalorder.object.order.plugin.CapitalOrderPlugin;
import com.talrevex.capitalorder.object.order.tools.StockPriceController;
import com.talrevex.capitalorder.object.order.tools.VariableEditText;
import com.talrevex.capitalorder.object.percent.PercentView;
import com.talrevex.capitalorder.object.tabbar.AutoResizeTextView;
import com.talrevex.capitalorder.object.tabbar.TabBar;
import com.talrevex.capitalorder.sample.model.CertModel;
import com.talrevex.capitalorder.utils.DrawUtil;
import com.talrevex.capitalorder.utils.base.BaseGridLayoutManager;
import com.talrevex.capitalorder.utils.base.BaseLinearLayout;
import com.talrevex.capitalorder.utils.base.BaseTextView;

import java.util.ArrayList;
import java.util.Arrays;

class OrderPageLayout extends BaseLinearLayout {
    boolean isLoaded;
    int mode;
    LinearLayout rootLayout2;
    CertModel certModel;
    /**
     * Field initializers run after super(context) returns, so context is already set here. The
     * cast needs the context to be an Activity, or it throws ClassCastException. If
     * R.id.order_view_test is not in that Activity's view tree, this is null and the constructor
     * throws NullPointerException when it reads orderView.plugin.
     */
    OrderView orderView = (OrderView) ( (Activity) context ).findViewById( R.id.order_view_test );
    CapitalOrderPlugin plugin;
    TopFifthSection topFifthSection;
    EditPriceSection editPriceSection;
    InventorySection inventorySection;
    StockInfoSection stockInfoSection;




    /**
     * The four sections must be built before addViews, because addViews reads each section's
     * container field. The sections can use context and resizeUtil here because super(context) has
     * already run.
     */
    public OrderPageLayout( Context context ) {
        super( context );
        plugin = orderView.plugin;
        certModel = orderView.cert;
        stockInfoSection = new StockInfoSection();
        editPriceSection = new EditPriceSection();
        topFifthSection = new TopFifthSection();
        inventorySection = new InventorySection();

        // root2
        {
            rootLayout2 = new LinearLayout( this.context );
            // The height is a fixed size from resizeUtil.resize(0), not WRAP_CONTENT, so anything
            // added to this strip later does not make it taller on its own.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, this.resizeUtil.resize( 0 ) );
            rootLayout2.setBackgroundColor( ContextCompat.getColor( this.context, R.color.stockinfo_bg ) );
            rootLayout2.setOrientation( LinearLayout.VERTICAL );
            rootLayout2.setLayoutParams( params );
        }

        // The arguments are in the top-to-bottom order of the page: header, empty strip, edit
        // area, depth view, inventory.
        this.addViews(
                stockInfoSection.container,
                rootLayout2,
                editPriceSection.container,
                topFifthSection.container,
                inventorySection.container
        );
    }




    /**
     * Header block: a row with the stock name and price, a thin divider, then a row with the
     * change text and an optional status icon. The outer code fills in the text views later. This
     * class only creates and places them.
     */
    public class StockInfoSection {
        LinearLayout container;
        // stock name row
        AutoResizeTextView stockNameText;
        AutoResizeTextView stockPriceText;
        // info row
        AutoResizeTextView changeText;
        ImageView statusIcon;

        StockInfoSection() {
            {
                container = new LinearLayout( context );
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                container.setOrientation( LinearLayout.VERTICAL );
                container.setBackgroundColor( ContextCompat.getColor( context, R.color.stockinfo_bg ) );
                // Only left and right padding is scaled. The vertical padding stays 0, so the rows
                // touch the top and bottom edges.
                container.setPadding( resizeUtil.resize( 5 ), 0, resizeUtil.resize( 5 ), 0 );
                container.setLayoutParams( params );

                // stock name row
                {
                    LinearLayout row = new LinearLayout( context );
                    // The row has a fixed scaled height of 50 and weight 1. The container wraps
                    // its content, so this fixed height is what sets the row's size.
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, resizeUtil.resize( 50 ) );
                    rowParams.weight = 1;
                    row.setOrientation( LinearLayout.HORIZONTAL );
                    row.setPadding( 0, resizeUtil.resize( 0 ), 0, resizeUtil.resize( 0 ) );
                    container.addView( row, rowParams );


                    {
                        stockNameText = new AutoResizeTextView( context );
                        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
                        // Both children use MATCH_PARENT width with weights 3 and 1. LinearLayout
                        // then shares out a negative leftover by weight, so the weight-3 name gets
                        // about one quarter of the row and the weight-1 price about three
                        // quarters, before margins.
                        textParams.weight = 3;
                        stockNameText.setTextColor( Color.WHITE );
                        // The name is drawn at 30sp. The minimum is given separately, as a
                        // resizeUtil-scaled 15, and is the smallest size the auto-resizing view
                        // may use for long names.
                        stockNameText.setMinTextSize( resizeUtil.resize( 15 ) );
                        stockNameText.setTextSize( TypedValue.COMPLEX_UNIT_SP, 30 );
                        stockNameText.setGravity( Gravity.LEFT | Gravity.CENTER_VERTICAL );
                        stockNameText.setLines( 1 );
                        row.addView( stockNameText, textParams );

                        {
                            stockPriceText = new AutoResizeTextView( context );
                            LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
                            priceParams.weight = 1;
                            // These margins keep the price 10 scaled units from the name and the
                            // edge, and 5 from the top and bottom of the 50-high row, so the 40sp
                            // text has less height than the row.
                            priceParams.setMargins( resizeUtil.resize( 10 ), resizeUtil.resize( 5 ), resizeUtil.resize( 10 ), resizeUtil.resize( 5 ) );
                            stockPriceText.setTextColor( Color.WHITE );
                            stockPriceText.setTextSize( TypedValue.COMPLEX_UNIT_SP, 40 );
                            stockPriceText.setGravity( Gravity.CENTER_VERTICAL | Gravity.RIGHT );
                            stockPriceText.setLines( 1 );
                            row.addView( stockPriceText, priceParams );
                        }
                    }
                }

                // divider
                {
                    View divider = new View( context );
                    divider.setBackgroundColor( ContextCompat.getColor( context, R.color.stockinfo_line ) );
                    // Alpha 0.5 draws the stockinfo_line color at half opacity over the header
                    // background, and the divider is one scaled unit high.
                    divider.setAlpha( 0.5f );
                    LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, resizeUtil.resize( 1 ) );
                    container.addView( divider, dividerParams );
                }

                // info row
                {
                    // A RelativeLayout lets the icon sit over the change text. The text fills the
                    // whole row, and the icon, added after it, is pinned to the top-right corner
                    // and drawn on top of it.
                    RelativeLayout row = new RelativeLayout( context );
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, resizeUtil.resize( 60 ) );
                    container.addView( row, rowParams );
                    {
                        changeText = new AutoResizeTextView( context );
                        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
                        textParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
                        textParams.addRule( RelativeLayout.ALIGN_PARENT_TOP );
                        // Only the vertical padding is non-zero, so the change text starts at the
                        // row's left edge, in line with the name above because both share the
                        // container's side padding.
                        changeText.setPadding( resizeUtil.resize( 0 ), resizeUtil.resize( 5 ), 0, resizeUtil.resize( 5 ) );
                        changeText.setTextColor( Color.WHITE );
                        changeText.setTextSize( TypedValue.COMPLEX_UNIT_SP, 16 );
                        row.addView( changeText, textParams );

                        statusIcon = new ImageView( context );
                        statusIcon.setImageResource( R.mipmap.btn_y1 );
                        statusIcon.setVisibility( View.GONE );  // 設為不可見
                        // The icon has a fixed scaled size of 61 by 33 with 10-unit margins on all
                        // sides. Since it starts GONE, it takes no space until something makes it
                        // visible.
                        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
                                resizeUtil.resize( 61 ),
                                resizeUtil.resize( 33 )
                        );
                        iconParams.setMargins(
                                resizeUtil.resize( 10 ),
                                resizeUtil.resize( 10 ),
                                resizeUtil.resize( 10 ),
                                resizeUtil.resize( 10 )
                        );
                        iconParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
                        iconParams.addRule( RelativeLayout.ALIGN_PARENT_TOP );
                        iconParams.addRule( RelativeLayout.START_OF );
                        row.addView( statusIcon, iconParams );
                    }
                }
            }
        }

    }






    /**
     * Edit area. The top row holds a right-aligned column with the price and volume inputs, a unit
     * label below that column, and a price controller to the column's left that is bottom-aligned
     * with the label. A second row holds equal buy and sell buttons.
     */
    public class EditPriceSection {
        LinearLayout container;
        VariableEditText priceInput;
        VariableEditText volumeInput;
        BaseTextView unitLabel;
        StockPriceController priceController;
        BaseTextView buyButton;
        BaseTextView sellButton;

        public EditPriceSection() {
            {
                container = new LinearLayout( context );
                LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                container.setOrientation( LinearLayout.VERTICAL );
                container.setBackgroundColor( Color.BLACK );
                container.setLayoutParams( containerParams );

                // top main row
                {
                    RelativeLayout mainRow = new RelativeLayout( context );
                    RelativeLayout.LayoutParams mainRowParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    container.addView( mainRow, mainRowParams );

                    // price and quantity inputs
                    {
                        LinearLayout inputContainer = new LinearLayout( context );
                        // Both sides of the input column are scaled by height (140 by 90), so the
                        // column keeps its shape across screen widths. Its two children each get
                        // about half of the 90, minus their 5-unit margins.
                        RelativeLayout.LayoutParams inputContainerParams = new RelativeLayout.LayoutParams(
                                resizeUtil.resizeByHeight( 140 ),
                                resizeUtil.resizeByHeight( 90 )
                        );
                        // The rules for the unit label and the price controller anchor to this id,
                        // so changing or removing it would break their placement in mainRow.
                        inputContainer.setId( R.id.horLayout_tag );
                        inputContainer.setPadding( resizeUtil.resize( 10 ), 0, resizeUtil.resize( 5 ), 0 );
                        inputContainer.setOrientation( LinearLayout.VERTICAL );
                        inputContainerParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
                        mainRow.addView( inputContainer, inputContainerParams );

                        // input price field
                        {
                            {
                                this.priceInput = new VariableEditText( context );
                                LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT
                                );
                                inputParams.setMargins( 0, resizeUtil.resize( 5 ), 0, resizeUtil.resize( 5 ) );
                                inputParams.weight = 1;
                                // The price field takes up to 9 characters and allows a decimal
                                // point. The volume field below takes up to 6 characters and
                                // digits only. Both set the inner field that VariableEditText
                                // exposes as priceInput.
                                this.priceInput.priceInput.setFilters( new InputFilter[]{new InputFilter.LengthFilter( 9 )} );
                                this.priceInput.priceInput.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
                                this.priceInput.bindButtonListeners();
                                inputContainer.addView( this.priceInput, inputParams );
                            }
                            // input quantity field
                            {
                                this.volumeInput = new VariableEditText( context );
                                LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT
                                );
                                inputParams.setMargins( 0, resizeUtil.resize( 5 ), 0, resizeUtil.resize( 5 ) );
                                inputParams.weight = 1;
                                this.volumeInput.priceInput.setFilters( new InputFilter[]{new InputFilter.LengthFilter( 6 )} );
                                this.volumeInput.priceInput.setInputType( InputType.TYPE_CLASS_NUMBER );
                                inputContainer.addView( this.volumeInput, inputParams );
                            }
                        }
                    }


                    // unit label
                    {
                        this.unitLabel = new BaseTextView( context )
                                .textSize( 10f )
                                .textColor( Color.WHITE )
                                .gravity( 5 )
                                .text( "單位 1,000 股" );
                        // The label gets a generated id because the controller's ALIGN_BOTTOM rule
                        // reads unitLabel.getId(). The id must be set before that rule is built,
                        // or the rule would point at no view.
                        this.unitLabel.setId( View.generateViewId() );
                        RelativeLayout.LayoutParams unitLabelParams = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        unitLabelParams.setMargins( 0, 0, resizeUtil.resize( 5 ), 0 );
                        unitLabelParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
                        unitLabelParams.addRule( RelativeLayout.BELOW, R.id.horLayout_tag );
                        mainRow.addView( this.unitLabel, unitLabelParams );
                    }

                    {
                        this.priceController = new StockPriceController( context );
                        RelativeLayout.LayoutParams controlParams = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        // With MATCH_PARENT width and LEFT_OF the input column, the controller
                        // spans from the row's left edge up to the column, and its bottom lines up
                        // with the unit label's bottom.
                        controlParams.addRule( RelativeLayout.LEFT_OF, R.id.horLayout_tag );
                        controlParams.addRule( RelativeLayout.ALIGN_BOTTOM, this.unitLabel.getId() );
                        mainRow.addView( this.priceController, controlParams );
                    }
                }

                // action row with buy/sell buttons
                {
                    LinearLayout actionRow = new LinearLayout( context );
                    LinearLayout.LayoutParams actionRowParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    actionRow.setOrientation( LinearLayout.HORIZONTAL );
                    // The 5-unit padding on all sides keeps the buttons off the screen edges and
                    // off the input row above.
                    actionRow.setPadding( resizeUtil.resize( 5 ), resizeUtil.resize( 5 ), resizeUtil.resize( 5 ), resizeUtil.resize( 5 ) );
                    container.addView( actionRow, actionRowParams );

                    // buy button
                    {
                        // The buy and sell buttons share the same size, padding and weight 1, so
                        // they split the row evenly. The 10-unit inner margin on each gives a
                        // 20-unit gap between them. No click handling is attached in this class.
                        this.buyButton = new BaseTextView( context )
                                .textSize( 22f )
                                .textColor( Color.WHITE )
                                .gravity( Gravity.CENTER )
                                .text( "買進" )
                                .padding( 0, resizeUtil.resize( 10 ), 0, resizeUtil.resize( 10 ) )
                                .backgroundRes( R.drawable.order_page_btn_buy );
                        this.buyButton.setTypeface( null, Typeface.BOLD );
                        LinearLayout.LayoutParams buyButtonParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        buyButtonParams.setMargins( 0, 0, resizeUtil.resize( 10 ), 0 );
                        buyButtonParams.weight = 1;
                        actionRow.addView( buyButton, buyButtonParams );
                    }

                    // sell button
                    {
                        this.sellButton = new BaseTextView( context )
                                .textSize( 22f )
                                .textColor( Color.WHITE )
                                .gravity( Gravity.CENTER )
                                .text( "賣出" )
                                .padding( 0, resizeUtil.resize( 10 ), 0, resizeUtil.resize( 10 ) )
                                .backgroundRes( R.drawable.order_page_btn_sell );
                        this.sellButton.setTypeface( null, Typeface.BOLD );
                        LinearLayout.LayoutParams sellButtonParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        sellButtonParams.setMargins( resizeUtil.resize( 10 ), 0, 0, 0 );
                        sellButtonParams.weight = 1;
                        actionRow.addView( sellButton, sellButtonParams );
                    }
                }
            }
        }

        /**
         * Turns editing on or off for both inputs and the controller together, and leaves the buy
         * and sell buttons as they are. VariableEditText is switched with its own setEnable, the
         * controller with the standard View.setEnabled.
         */
        public void setEditEnabled( boolean value ) {
            this.priceInput.setEnable( value );
            this.volumeInput.setEnable( value );
            this.priceController.setEnabled( value );
        }
    }


    /**
     * Depth block with a fixed height of resizeByHeight(110). The percent view comes first and the
     * depth view fills the rest. Because the percent view is hidden at build time, the depth view
     * gets the whole height.
     */
    public class TopFifthSection {
        LinearLayout container;
        PercentView percentView;
        FifthOderView fifthView;

        public TopFifthSection() {
            {
                container = new LinearLayout( context );
                LinearLayout.LayoutParams fifthOrderUI_root_params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        resizeUtil.resizeByHeight( 110 )
                );
                fifthOrderUI_root_params.setMargins( 0, 0, 0, 0 );
                container.setOrientation( LinearLayout.VERTICAL );
                container.setLayoutParams( fifthOrderUI_root_params );
                container.addView( createPercentView() );
                // createPercentView and createFifthView also store percentView and fifthView in
                // fields, so they must run before the next line uses percentView.
                container.addView( createFifthView() );
                // It is hidden after being added, so GONE takes it out of the layout, and showing
                // it later pushes the depth view down by its height plus its 6-unit bottom margin.
                percentView.setVisibility( View.GONE );
            }
        }

        private FifthOderView createFifthView() {
            fifthView = new FifthOderView( context );
            // These are plain ViewGroup params. When the view is added to the LinearLayout
            // container, they are changed into LinearLayout params with no weight, so MATCH_PARENT
            // height fills whatever the container has left.
            ViewGroup.LayoutParams fifthOrderUI_params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            fifthView.setTextSize( 14 );
            fifthView.setSpacePx( resizeUtil.resize( 4 ) );
            fifthView.setDisplayOptions( false, false );
            fifthView.setLayoutParams( fifthOrderUI_params );
            return fifthView;
        }

        private PercentView createPercentView() {
            // The bar height is one tenth of the height-scaled 170, rounded down by integer
            // division. For example, if resizeByHeight(170) is 340, the bar is 34 px high.
            int percent_view_height = resizeUtil.resizeByHeight( 170 ) / 10;
            percentView = new PercentView( context );
            LinearLayout.LayoutParams percentView_params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    percent_view_height
            );
            percentView_params.setMargins( 0, resizeUtil.resizeByHeight( 0 ), 0, resizeUtil.resizeByHeight( 6 ) );
            // Text size is 80% of the bar height, changed from px to sp. For a 34 px bar that is
            // 27.2 px, given to setTextSize as the matching sp value so the labels fit inside the
            // bar.
            percentView.setTextSize( DrawUtil.pxToSp( context, percent_view_height * 0.8f ) );
            percentView.setData( 123f, 123f, 123f, false );
            percentView.setShowLabels( true );
            percentView.setLayoutParams( percentView_params );
            return percentView;
        }


    }



    /**
     * Inventory summary made of two five-column tab bars stacked in a fixed-height block of
     * resize(80). The first holds the column titles and the second their values. The value row
     * starts with "-" in every column until something replaces it.
     */
    public class InventorySection {
        LinearLayout container;
        TabBar titleTabBar;
        TabBar valueTabBar;

        public InventorySection(  ) {
            {
                container = new LinearLayout( context );
                LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, resizeUtil.resize( 80 ) );
                containerParams.setMargins( 0, 0, 0, resizeUtil.resize( 5 ) );
                container.setBackgroundColor( Color.BLACK );
                container.setLayoutParams( containerParams );
                container.setOrientation( LinearLayout.VERTICAL );
                {
                    {
                        titleTabBar = this.createTabBar();
                        container.addView( titleTabBar );
                    }
                    {
                        valueTabBar = this.createTabBar();
                        container.addView( valueTabBar );
                    }
                    {
                        // Arrays.asList is copied into an ArrayList so the data source is a list
                        // that can grow and shrink. The five entries match the grid's five spans,
                        // so each bar shows exactly one row.
                        titleTabBar.setDataSource( new ArrayList<>( Arrays.asList( "庫存", "市值", "盈虧", "可下單股數", "成均" ) ), null, 0 );
                        // After the data is set, the WRAP_CONTENT heights from createTabBar are
                        // replaced with scaled 20 for the titles and 60 for the values. Together
                        // they make 80, the container's height.
                        valueTabBar.setDataSource( new ArrayList<>( Arrays.asList( "-", "-", "-", "-", "-" ) ), null, 0 );
                        ( (LinearLayout.LayoutParams) valueTabBar.getLayoutParams() ).height = resizeUtil.resize( 60 );
                        ( (LinearLayout.LayoutParams) titleTabBar.getLayoutParams() ).height = resizeUtil.resize( 20 );
                    }
                }
            }
        }

        /**
         * Each call makes a new TabBar subclass whose bind hook styles every cell the same way,
         * with white 15sp full-width labels. Its focus hooks are empty, so selecting a cell
         * changes nothing on screen. The bar uses a five-span grid so entries sit side by side,
         * and it starts with full-width, content-high params that the caller may change.
         */
        private TabBar createTabBar() {
            TabBar t = new TabBar( context, true ) {
                @Override
                public void onBindViewHolder( TabBar.AdapterTab.ViewHolder holder, int position, Object data ) {
                    // The label is stretched to fill its grid cell, so each of the five columns
                    // takes an even fifth of the bar's width.
                    holder.label.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    // resolves to the TabBar's own resize helper
                    holder.label.getLayoutParams().height = resizeUtil.resize( 20 );
                    holder.label.setTextColor( Color.WHITE );
                    holder.label.setTextSize( TypedValue.COMPLEX_UNIT_SP, 15 );
                    // Data is turned into a string and then read as HTML. Entities and simple tags
                    // in a value are shown as formatted text, and a null entry shows as the text
                    // "null".
                    holder.label.setText( Html.fromHtml( String.valueOf( data ) ) );
                }

                // Both focus hooks are left empty so a tap or focus change keeps the styling set
                // in onBindViewHolder.
                @Override
                public void nonFocusStyle( TextView label ) {

                }

                @Override
                public void takeFocusStyle( TextView label ) {

                }

            };
            // Five spans set the column count. More than five entries would wrap onto a second
            // grid row.
            t.setLayoutManager( new BaseGridLayoutManager( context, 5 ) );
            t.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
            return t;
        }
    }




}
