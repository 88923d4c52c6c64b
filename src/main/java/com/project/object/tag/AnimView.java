/*
 * Draws a row of tag strings and a rounded frame around the selected one; tapping another tag
 * moves the frame there in small steps. setTagItems and each onMeasure call refreshLayout, which
 * fills two index-keyed maps: textBounds for where each string is drawn and itemBounds for each
 * frame. Two layout modes exist: items as wide as their text, or equal slices of the measured
 * width (fullWidth). A tap is handed to the listener, and only its approval sets the animation
 * fields that onDraw consumes frame by frame.
 */
package com.project.object.tag;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

/**
 * 动态效果
 */
public class AnimView extends View {

	private Context context;
	//画笔
	private Paint framePaint;
	private TextPaint textPaint;
	private TextPaint selectedTextPaint;
	//边距
	private int leftMargin;
	private int rightMargin;
	private int topPadding;
	private int bottomPadding;
	private int itemSpacing;
	//文本集合
	private String[] tagItems; 
	//动态标记
	private boolean animating=false;
	private boolean animMovingRight;
	private float animLeft;
	private float animRight;
	private float animStep;
	//标记选中点击
	private int selectedIndex;
	//布局大小
	private int contentWidth;
	private int contentHeight;
	//文字底部
	private int itemBottom;
	//动画持续时间
	private int animDuration=200;
	//文本大小
	private int textSizeDp=20;
	//按下时的触点X(用于判定点击)
	private float touchDownX;
	//保存相关区域
	private SparseArray<RectF> textBounds=new SparseArray<>();
	private SparseArray<RectF> itemBounds=new SparseArray<>();
	//全屏标记
	private boolean fullWidth=false;
	//选中点集监听
	private OnItemSelectListener itemSelectListener;
	
	public AnimView(Context context) {
		super(context);	
		initView(context);
	}
	
	/**
	 * 初始化配置项
	 */
	private void initView(Context ctx) {
		context=ctx;
		setWillNotDraw(false);//设置为false不设置背景时不执行onDraw方法
		//边框
		leftMargin=Utils.dpToPx(context, 15);
		rightMargin=Utils.dpToPx(context, 15);
		topPadding=Utils.dpToPx(context, 5);
		bottomPadding=Utils.dpToPx(context, 5);
		itemSpacing=Utils.dpToPx(context, 20);
		//边框画笔 
		framePaint=new Paint();
		framePaint.setColor(Color.RED);
		framePaint.setAntiAlias(true);
		framePaint.setStyle(Paint.Style.STROKE);//框架效果
		framePaint.setStrokeWidth(Utils.dpToPx(context, 1));
		//文本画笔
		textPaint=new TextPaint();
		textPaint.setTextSize(Utils.dpToPx(context, textSizeDp));
		textPaint.setColor(Color.BLACK);
		//文本点击画笔
		selectedTextPaint=new TextPaint();
		selectedTextPaint.setTextSize(Utils.dpToPx(context, textSizeDp));
		selectedTextPaint.setColor(Color.BLACK);
	}

	public AnimView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * 设置文本数组
	 */
	public void setTagItems(String[] items) {
		if(items==null) {
			return; 
		}
		tagItems=items;
		// Keeps the current selection when it still fits the new array; otherwise it falls back to
		// the first item.
		if(selectedIndex>=items.length) {
			selectedIndex=0;
		}
		//重置布局
		refreshLayout();		
	}
	
	/**
	 * 重置布局
	 */
	private void refreshLayout() {
		//根据文字设定容器高度
		Paint.FontMetrics fontMetrics=textPaint.getFontMetrics(); 
		// Needs at least one item, because tagItems[0] is read here. fontMetrics.top is negative,
		// so subtracting it adds the font's ascent on top of the first string's ink height and
		// both paddings.
		contentHeight=getPaddingTop()+Utils.measureText(tagItems[0], Utils.dpToPx(context, textSizeDp))[1]
				-(int) fontMetrics.top + topPadding + bottomPadding;
		//文字底部
		itemBottom=contentHeight/2+Utils.measureText(tagItems[0], Utils.dpToPx(context, textSizeDp))[1]/2;  
		//重置文字及边框位置
		textBounds.clear();
		itemBounds.clear();
		if(fullWidth) {	
			layoutFullWidth();//布局
		}else {
			layoutByTextWidth();//重新布局
		}
		// In text-width mode the width comes from the last text rect's right edge, which already
		// includes rightMargin. It is written into the layout params, not the measured size.
		if(!fullWidth) {
			contentWidth=(int) textBounds.get(textBounds.size()-1).right;
			if(getLayoutParams()!=null) {
				getLayoutParams().width=contentWidth;//设置宽度
			}
		}
		if(getLayoutParams()!=null) {
			getLayoutParams().height=contentHeight;
			requestLayout();
		}
	}
	
	/**
	 * 根据文字布局
	 */
	private void layoutByTextWidth() {
		// Chains rects left to right: the first starts at leftMargin, and each later one starts at
		// the previous right edge. Each is text width plus itemSpacing, except the last, which
		// adds rightMargin instead. A single item takes the i==0 branch. For example, with margins
		// 30, spacing 40 and widths 60/80/50, the rects are 30..130, 130..250 and 250..330.
		for(int i=0;i<tagItems.length;i++) {
			RectF bounds;
			if(i==0) {
				bounds = new RectF(leftMargin, 0, leftMargin + 
						Utils.measureText(tagItems[i], Utils.dpToPx(context, textSizeDp))[0]+itemSpacing, itemBottom);
			}else if(i==tagItems.length-1){
				RectF lastBounds = textBounds.get(i - 1);//取出上一个样本尺寸
				bounds = new RectF(lastBounds.right, 0, lastBounds.right +
						Utils.measureText(tagItems[i], Utils.dpToPx(context, textSizeDp))[0]+rightMargin, itemBottom); 
			}else{
				RectF lastBounds = textBounds.get(i - 1);//取出上一个样本尺寸
				bounds = new RectF(lastBounds.right, 0, lastBounds.right + 
						Utils.measureText(tagItems[i], Utils.dpToPx(context, textSizeDp))[0]+itemSpacing, itemBottom);
			}
			RectF itemRectF;
			// The frame shifts left by half the left margin and pulls its right edge back by half
			// the gap after it, so each gap is split between neighbours. It is centred vertically
			// on contentHeight/2 and is as tall as the text rect (itemBottom).
			if(i==tagItems.length-1) { 
				itemRectF = new RectF(
						bounds.left-leftMargin/2, contentHeight/2-(bounds.bottom-bounds.top)/2,     
						bounds.right-rightMargin/2, contentHeight/2 + (bounds.bottom - bounds.top) / 2);
			}else {
				itemRectF = new RectF(
						bounds.left-leftMargin/2, contentHeight/2-(bounds.bottom-bounds.top)/2,     
						bounds.right-itemSpacing/2, contentHeight/2 + (bounds.bottom - bounds.top) / 2);
			}
			textBounds.put(i, bounds);
			itemBounds.put(i, itemRectF);
		}	
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);	
		//宽度值重置
		if(fullWidth) {
			// Only full-width mode takes its width from the measure spec, minus both margins. In
			// text-width mode refreshLayout derives contentWidth from the text instead.
			contentWidth=measureWidth(widthMeasureSpec)-leftMargin-rightMargin;
		}
		// When items are set, refreshLayout immediately overwrites this with the height derived
		// from the text, so the spec only matters while there are no items.
		contentHeight=measureHeight(heightMeasureSpec);
		if(tagItems!=null) {
			refreshLayout();
		}
	}

	/**
	 * EXACTLY uses the given size; AT_MOST caps it at 100 px; UNSPECIFIED gives 100. For example,
	 * AT_MOST 720 yields 100.
	 */
	private int measureWidth(int widthMeasureSpec) {
		int mode = MeasureSpec.getMode(widthMeasureSpec);//获取模式
		int area = MeasureSpec.getSize(widthMeasureSpec);//获取宽度
		int type = 100;
		if (mode == MeasureSpec.EXACTLY) {//全屏
			type = area;
		} else if (mode == MeasureSpec.AT_MOST) {//最大值
			type =Math.min(100, area);
		}else {
			type=100;
		}
		return type;
	}
	
	private int measureHeight(int heightMeasureSpec) {
		int mode = MeasureSpec.getMode(heightMeasureSpec);
		int area = MeasureSpec.getSize(heightMeasureSpec);
		int type = 100;
		if (mode == MeasureSpec.EXACTLY) {
			type = area;
		} else if (mode == MeasureSpec.AT_MOST) {
			type =Math.min(100, area);
		}else {
			type=100;
		}
		return type;
	}

	/**
	 * 全屏布局
	 */
	private void layoutFullWidth() {
		//整个区域/文字数量
		for(int i=0;i<tagItems.length;i++) {
			RectF bounds;
			if(i==0) {
				bounds = new RectF(leftMargin, contentHeight/2-(itemBottom+0)/2, leftMargin + 
						contentWidth/tagItems.length, contentHeight/2 + (itemBottom - 0) / 2);
			}else{
				// In this mode the chain follows itemBounds, because the slots, not the text
				// rects, are the adjacent pieces.
				RectF lastBounds = itemBounds.get(i - 1);//取出上一个样本尺寸
				bounds = new RectF(lastBounds.right, contentHeight/2-(itemBottom+0)/2, lastBounds.right +
						contentWidth/tagItems.length, contentHeight/2 + (itemBottom - 0) / 2); 
			}
			float symmetrical=(bounds.right-bounds.left)/2;//一半宽度
			float textWidth=bounds.left+symmetrical; 
			RectF textRectF = new RectF(textWidth-Utils.measureText(tagItems[i], Utils.dpToPx(context, textSizeDp))[0]/2,0,
					textWidth+Utils.measureText(tagItems[i], Utils.dpToPx(context, textSizeDp))[0]/2, itemBottom); 
			textBounds.put(i, textRectF);
			itemBounds.put(i, bounds);			
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		//绘制文本
		for(int i=0;i<textBounds.size();i++) {
			RectF rect=textBounds.get(i);
			if(i==selectedIndex) {//文字点击效果
				canvas.drawText(tagItems[i], rect.left, rect.bottom, selectedTextPaint);//描述对象(1)文本内容，(2)左边，(3)底部，(4)画笔				
			}else {
				canvas.drawText(tagItems[i], rect.left, rect.bottom, textPaint);//描述对象(1)文本内容，(2)左边，(3)底部，(4)画笔
			}
		}
		// get returns null when no layout exists yet for this index, so no frame is drawn then.
		RectF rFrameRectF=itemBounds.get(selectedIndex);//边框
		if(rFrameRectF==null) {
			return;
		}
		//绘制边框
		if(animating) {
			// Both edges move by the same step, so the frame keeps the old item's width while it
			// travels. Movement stops once either edge reaches the target's matching edge; that
			// final pass draws no frame, and the static frame appears on the next one.
			if(animMovingRight) {//向右
				if(animLeft<rFrameRectF.left && animRight<rFrameRectF.right) {
					//控制左边和右边
					animLeft+=animStep;
					animRight+=animStep;
					RectF rRectF=new RectF(animLeft, rFrameRectF.top, animRight, rFrameRectF.bottom);
					canvas.drawRoundRect(rRectF, Utils.dpToPx(context, 3), Utils.dpToPx(context, 3),framePaint);//描述对象(1)矩形，(2)X，(3)Y，(4)画笔
				}else {
					animating=false;
				}
			}else {//向左
				if(animLeft>rFrameRectF.left && animRight>rFrameRectF.right) {
					//控制左边和右边
					animLeft-=animStep;
					animRight-=animStep;
					RectF rRectF=new RectF(animLeft, rFrameRectF.top, animRight, rFrameRectF.bottom);
					canvas.drawRoundRect(rRectF, Utils.dpToPx(context, 3), Utils.dpToPx(context, 3),framePaint);//描述对象(1)矩形，(2)X，(3)Y，(4)画笔
				}else {
					animating=false;
				}
			}
			// Re-posted even on the stopping pass, so the following draw falls into the static
			// branch.
			postInvalidateDelayed(10);//逐帧刷新动画
		}else {
			canvas.drawRoundRect(rFrameRectF, Utils.dpToPx(context, 3), Utils.dpToPx(context, 3), framePaint);//描述对象(1)矩形，(2)X，(3)Y，(4)画笔
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float x=event.getX(); 
		final float y=event.getY();
		if(event.getAction()==MotionEvent.ACTION_DOWN) {
			// Consuming ACTION_DOWN is what makes the later ACTION_UP arrive here.
			touchDownX=x;
			return true;
		}else if(event.getAction()==MotionEvent.ACTION_MOVE) {//移动
			return false;
		}else if(event.getAction()==MotionEvent.ACTION_UP) {
			// Counts as a tap when horizontal travel is under 10 px; vertical travel is not
			// checked.
			if(Math.abs(touchDownX-x)<10){//判定为点击
				for(int i=0;i<itemBounds.size();i++) {
					RectF tagItemRect=itemBounds.get(i);
					// Strict comparisons, so a touch exactly on a frame edge selects nothing.
					if(tagItemRect.left<x && tagItemRect.top<y && tagItemRect.right>x && tagItemRect.bottom>y) {
						// Without a listener, or when it returns false, the selection and the
						// frame stay unchanged.
						if (itemSelectListener != null && itemSelectListener.onItemSelected(i)) {
							animating=true;
							// The animation starts from the frame currently selected.
							RectF oldRect=itemBounds.get(selectedIndex);
							animLeft=oldRect.left;
							animRight=oldRect.right;
							//判断向左向右
							if(i>selectedIndex) {
								//向右
								animMovingRight=true;
								float x2=tagItemRect.left-animLeft;//平均步长
								// The left-edge distance is split into animDuration/10 = 20 steps,
								// matching the 10 ms redraw delay. For example, moving from left
								// 30 to left 230 gives 10 px per frame.
								animStep=x2/(animDuration/10);
							}else {
								//向左
								animMovingRight=false;
								float x2=animLeft-tagItemRect.left;
								animStep=x2/(animDuration/10);
							}
							// Updated before the redraw so onDraw treats the tapped item as the
							// target frame.
							selectedIndex=i;
							postInvalidate();
						}
					}
				}
			}
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * 设置效果颜色
	 */
	public void setFrameColor(int color) {
		this.framePaint.setColor(color);
		postInvalidate();
	}
	
	/**
	 * 全屏
	 */
	public void setFull(boolean isFull) {
		// Only redraws; the rects switch to the new mode once onMeasure runs refreshLayout again.
		this.fullWidth=isFull;
		postInvalidate();
	}
	
	/**
	 * Returning true accepts the tapped index and starts the frame animation; returning false
	 * ignores the tap.
	 */
	public interface OnItemSelectListener{
		//等于true点击生效，反之不起作用
		boolean onItemSelected(int index);
	}
	
	/**
	 * 设置标签项点击监听
	 */
	public void setOnItemSelectListener(OnItemSelectListener itemSelectListener) {
		this.itemSelectListener=itemSelectListener;
	}
	
	/**
	 * 设置选中文本颜色
	 */
	public void setSelectTextColor(int color) {
		this.selectedTextPaint.setColor(color);
		postInvalidate();
	}
	
	/**
	 * 设置文本字体颜色
	 */
	public void setTextColor(int color) {
		this.textPaint.setColor(color);
		postInvalidate();
	}
}
