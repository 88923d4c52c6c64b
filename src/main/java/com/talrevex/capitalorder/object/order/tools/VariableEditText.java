/*
 * Builds a horizontal minus, text field, plus stepper and changes the field's number when a button
 * is touched. Two listener sets exist for the same buttons. setStepTouchListeners steps an integer
 * amount by 1 or 1000 within 1..maxValue. bindButtonListeners steps a price through
 * AppUtil.roundToTick and clamps it to the bounds in the bound ItemPriceContent. Each setter
 * replaces the buttons' touch listeners, so whichever is called last decides the behaviour; the
 * constructor installs the integer stepper with a step of 1 and a cap of Integer.MAX_VALUE.
 */
package com.talrevex.capitalorder.object.order.tools;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Locale;

import com.talrevex.capitalorder.R;
import com.talrevex.chipquarterback.domain.ItemPriceContent;
import com.talrevex.capitalorder.object.delayListener.DelayTouchListener;
import com.talrevex.capitalorder.utils.AppUtil;
import com.talrevex.capitalorder.utils.base.BaseLinearLayout;

public class VariableEditText extends BaseLinearLayout {

    public ImageView minusButton;
    public ImageView plusButton;
    /**
     * Both fields refer to the same EditText, assigned in createViews.
     */
    public EditText priceInput, editText;
    /**
     * Supplies the fallback price and the clamp bounds for adjustPrice and the text for
     * fillPriceFromContent; while it is null both do nothing.
     */
    private ItemPriceContent priceContent;

    public VariableEditText(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        createViews();
        setStepTouchListeners(true, Integer.MAX_VALUE);
    }

    private void createViews() {
        minusButton = new ImageView(context);
        LinearLayout.LayoutParams minusButtonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        minusButton.setPadding(
                resizeUtil.scale(5), resizeUtil.scale(5),
                resizeUtil.scale(5), resizeUtil.scale(5));
        minusButton.setAdjustViewBounds(true);
        minusButton.setImageResource(R.mipmap.ico_page_lessstock);
        minusButton.setLayoutParams(minusButtonLayoutParams);

        plusButton = new ImageView(context);
        LinearLayout.LayoutParams plusButtonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        plusButton.setPadding(
                resizeUtil.scale(5), resizeUtil.scale(5),
                resizeUtil.scale(5), resizeUtil.scale(5));
        plusButton.setAdjustViewBounds(true);
        plusButton.setImageResource(R.mipmap.ico_page_addstock);
        plusButton.setLayoutParams(plusButtonLayoutParams);

        priceInput = new EditText(context);
        editText = priceInput;
        // Weight 1 lets the field take the width left between the two buttons.
        LinearLayout.LayoutParams priceInputLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        priceInputLayoutParams.weight = 1;

        priceInput.setBackgroundResource(0);
        priceInput.setPadding(0,0,0,0);
        priceInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        priceInput.setTextColor(Color.WHITE);
        priceInput.setGravity(Gravity.CENTER);
        priceInput.setSingleLine();
        // Starts at 1, the lowest value the integer stepper can leave in the field.
        priceInput.setText("1");
        priceInput.setLayoutParams(priceInputLayoutParams);

        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setBackgroundResource(R.drawable.input_style2);
        rootLayout.addViews(minusButton, priceInput, plusButton);
    }

    public void fillPriceFromContent() {
        if (priceContent != null) {
            priceInput.setText(priceContent.price);
        }
    }

    /**
     * Replaces the integer stepper with price stepping. When the listener passes flag 987,
     * handleRepeat runs before the step, and the cursor is moved to the end afterwards.
     */
    public void bindButtonListeners() {
        minusButton.setAlpha(1f);
        plusButton.setAlpha(1f);
        minusButton.setOnTouchListener(new DelayTouchListener(context, 0, 200) {
            @Override
            public void onDelayTouch(View v, MotionEvent event, int flag) {
                if (987 == flag) {
                    handleRepeat(v, event);
                }
                adjustPrice(-1);
                // 尾巴
                moveCursorToEnd();
            }
        });
        plusButton.setOnTouchListener(new DelayTouchListener(context, 0, 200) {
            @Override
            public void onDelayTouch(View v, MotionEvent event, int flag) {
                if (987 == flag) {
                    handleRepeat(v, event);
                }
                adjustPrice(1);
                // 尾巴
                moveCursorToEnd();
            }
        });
    }

    public void setEditText(String text) {
        priceInput.setText(text);
    }

    public void setEnable(boolean enable) {
        setViewsEnabled(enable, minusButton, plusButton, priceInput, rootLayout);
    }

    public void setItemPriceContent(ItemPriceContent content) {
        priceContent = content;
    }

    public void setStockPrice(float price) {
        // Locale.US keeps '.' as the decimal separator, e.g. 10.5f shows as 10.50.
        priceInput.setText(String.format(Locale.US, "%.2f", price));
    }


    /**
     * Rounds the typed price with AppUtil.roundToTick in the given direction, then clamps it. With
     * bullBearBuy 9.00 and bullBearSell 11.00, a result of 11.05 shows 11.00 and 8.95 shows 9.00.
     * If the text is not a number, the field falls back to priceContent.price.
     */
    private void adjustPrice(int actionFlag) {
        if (priceContent != null) {
            try {
                float price = Float.valueOf(priceInput.getText().toString());
                price = AppUtil.roundToTick(price, actionFlag);
                if (priceContent.bullBearBuy > price) {
                    setStockPrice(priceContent.bullBearBuy);
                } else if (priceContent.bullBearSell < price) {
                    setStockPrice(priceContent.bullBearSell);
                } else {
                    setStockPrice(price);
                }
            } catch (Exception e) {
                setStockPrice(priceContent.price);
            }
        }
    }

    /**
     * A parsable string is shown with two decimals, e.g. "12" becomes 12.00; any other string is
     * shown as given.
     */
    public void setStockPrice(String price) {
        try {
            priceInput.setText(String.format("%.2f", Float.valueOf(price)));
        } catch (Exception x) {
            priceInput.setText(price);
        }
    }

    public void moveCursorToEnd() {
        if (priceInput.getText() != null) {
            priceInput.setSelection(priceInput.getText().length());
        }
    }

    /**
     * isSmallStep picks a step of 1 or 1000, and maxValue caps the plus button. If the text is not
     * a number, both buttons only move the cursor.
     */
    public void setStepTouchListeners(final boolean isSmallStep, final int maxValue) {
        minusButton.setAlpha(1f);
        plusButton.setAlpha(1f);
        minusButton.setOnTouchListener(new DelayTouchListener(context, 0, 200) {
            @Override
            public void onDelayTouch(View v, MotionEvent event, int flag) {
                if (987 == flag) {
                    handleRepeat(v, event);
                }
                try {
                    int amount = Integer.valueOf(priceInput.getText().toString());
                    amount = amount - (isSmallStep ? 1 : 1000);
                    // The amount must stay at least 1: at 1 with step 1, or at 500 with step 1000,
                    // the result is not positive and the field is left unchanged.
                    if (amount > 0) {
                        priceInput.setText(String.valueOf(amount));
                    }
                } catch (Exception ignore) {
                    // non-numeric input is left unchanged
                }
                moveCursorToEnd();
            }
        });
        plusButton.setOnTouchListener(new DelayTouchListener(context, 0, 200) {
            @Override
            public void onDelayTouch(View v, MotionEvent event, int flag) {
                if (987 == flag) {
                    handleRepeat(v, event);
                }
                try {
                    int amount = Integer.valueOf(priceInput.getText().toString());
                    // The sum is computed as a long so it cannot overflow int. With maxValue 5000
                    // and step 1000, 4000 goes to 5000 but 4500 stays. Stepping also stops at the
                    // top int value.
                    if (amount < Integer.MAX_VALUE && (long) amount + (isSmallStep ? 1 : 1000) <= maxValue) {
                        amount = amount + (isSmallStep ? 1 : 1000);
                        priceInput.setText(String.valueOf(amount));
                    }
                } catch (Exception ignore) {
                    // non-numeric input is left unchanged
                }
                moveCursorToEnd();
            }
        });
    }

    /**
     * Null entries are skipped, and disabled views are dimmed to half alpha.
     */
    public void setViewsEnabled(boolean isEnable, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setEnabled(isEnable);
                view.setAlpha(isEnable ? 1.0f : 0.5f);
            }
        }
    }

}
