/*
 * List view whose rows can be swiped sideways to slide them out for removal. dispatchTouchEvent
 * records the pressed row and the row's content view, found by the id from setRemoveId.
 * onInterceptTouchEvent takes over the gesture once a horizontal swipe is detected. onTouchEvent
 * then moves the content with the finger and, on release, flings it off screen or snaps it back.
 * computeScroll runs the Scroller animation and, when a slide ends, hides the content and reports
 * the row that was waiting to the RemoveListener. Positions given to the adapter and listeners are
 * pressedPosition minus one.
 */
package com.project.object.listview.slidecut;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Scroller;

import java.util.HashMap;

public class SlideCutListView extends ListView {
	
	private HashMap<Integer, View> visibleItems = new HashMap<Integer, View>();
	
	private SlideCutListAdapter slideAdapter;
	private RemoveDirection removeDirection;
	private OnItemClickListener itemClickListener;
	private VelocityTracker velocityTracker;
	
	private Scroller scroller;
	private View itemView ;
	private View contentView = null;
	
	/**
	 * Set when a move counts as a horizontal swipe; cleared when onTouchEvent handles the swipe's
	 * up event.
	 */
	private boolean swiping = false;

	private int downX;
	private int downY;
	private int screenWidth;
	private int touchSlop;
	/**
	 * View id searched for inside each pressed row to find the part that slides.
	 */
	private int removeId;
	
	/**
	 * Row that has slid out and is waiting for removal, or -1 when there is none.
	 */
	private int delPosition=-1;
	private int pressedPosition;
	
	private RemoveListener removeListener;
	
	public SlideCutListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	/**
	 * computeCurrentVelocity(1000) gives the speed in pixels per second; positive values mean
	 * rightward.
	 */
	private int getScrollVelocity() {
		velocityTracker.computeCurrentVelocity(1000);
		int velocity = (int) velocityTracker.getXVelocity();
		
		return velocity;
	}

	@Override
	public void computeScroll() {
		// On each frame the content is scrolled to the Scroller's current offset; the block below
		// runs only when the animation has finished and a remove listener is set.
		if (scroller.computeScrollOffset()) {
			contentView.scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
			
			if (scroller.isFinished() && removeListener != null) {
				contentView.scrollTo(0,0);
				contentView.setVisibility(View.GONE);
				// If an earlier row is still waiting, it is reported for removal first.
				// pressedPosition is lowered when that row sat above, so the new row keeps its
				// index. Example: pending 2, pressed 6 gives pressed 5, adapter mark 4, removal of
				// 2, then pending 4.
				if(delPosition!=-1){
					if(delPosition<pressedPosition-1)
						pressedPosition--;
					slideAdapter.setSlideItemPosition(pressedPosition-1);
					removeListener.onRemove(removeDirection, delPosition);
				}
				// The row that just slid out becomes the row waiting for removal.
				delPosition=pressedPosition-1;
			}
		}
		
		super.computeScroll();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				// The tracker is released only after the up event has been dispatched, because
				// onTouchEvent reads the velocity during that dispatch.
				boolean handled = super.dispatchTouchEvent(event);
				recycleVelocityTracker();
				return handled;
			case MotionEvent.ACTION_DOWN:
				trackVelocity(event);
				// While a slide animation is running, a new press is passed on without changing
				// the pressed row or the content view.
				if (!scroller.isFinished()) { 
					return super.dispatchTouchEvent(event);
				}
				
				downX=(int)event.getX();
				downY=(int)event.getY();
				pressedPosition=pointToPosition(downX, downY);
				if(pressedPosition==INVALID_POSITION)
					return super.dispatchTouchEvent(event);
				
				int position = pressedPosition - getFirstVisiblePosition();
				// getChildAt takes an index among the visible children; for example, row 12 with
				// row 10 first visible is child 2.
				itemView = getChildAt(position);
				
				contentView=itemView.findViewById(removeId);
				// A tap first removes any waiting row, adjusting pressedPosition as computeScroll
				// does, and then reports pressedPosition - 1 to the item click listener with a
				// null parent and an id of -1.
				contentView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(delPosition!=-1){
							if(delPosition<pressedPosition-1)
								pressedPosition--;
							slideAdapter.setSlideItemPosition(-1);
							removeListener.onRemove(removeDirection, delPosition);
							delPosition=-1;
						}
						if(itemClickListener != null)
							itemClickListener.onItemClick(null,contentView, pressedPosition-1, -1);
					}
				});
				break;
			case MotionEvent.ACTION_MOVE:
				// A move counts as a swipe when the horizontal speed is above 600 px/s, or when
				// the finger has moved sideways past the touch slop while staying within it
				// vertically. Otherwise a vertical move of more than 100 px restores any waiting
				// row.
				if(Math.abs(getScrollVelocity()) > 600 || (Math.abs(event.getX()-downX)> touchSlop && Math.abs(event.getY()-downY)< touchSlop)) {
					swiping = true;
				} else if(Math.abs(getScrollVelocity()) > 600 || Math.abs(event.getY()-downY) > 100) {
					hideDeletedItem();
				}
				break;
			default:
					break;
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Once a swipe starts the list takes the touch from the row's content, which takes taps.
		return swiping || super.onInterceptTouchEvent(event);
	}

	public int getDelPosition() {
		return delPosition;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Until a swipe starts, or when the press landed on no row, the list scrolls and handles
		// clicks as usual.
		if (!swiping || pressedPosition==INVALID_POSITION) {
			return super.onTouchEvent(event);
		}
		
		trackVelocity(event);
		
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				int velocity=getScrollVelocity();
				// A release faster than 600 px/s flings the content off that side; a slower
				// release goes to snapBack, which decides by distance.
				if(velocity > 600) {
					slideRight();
				} else if(velocity < -600) {
					slideLeft();
				} else {
					snapBack();
				}
				
				recycleVelocityTracker();
				// Clearing the flag ends interception, so the next gesture starts from scratch.
				swiping = false;
				
				break;
			case MotionEvent.ACTION_MOVE:
				int moveX = (int)event.getX();
				// A 30 px move to the right gives a deltaX of -30, which shifts the content right;
				// updating downX makes each move apply only its own step.
				int deltaX =downX-moveX;
				downX=moveX;
				
				contentView.scrollBy(deltaX, 0);
				break;
		}
		return true;
	}
	
	public void setDelPosition(int delPosition) {
		this.delPosition = delPosition;
	}
	
	@Override
	public void setOnItemClickListener(OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}
	
	public void setRemoveId(int removeId) {
		this.removeId = removeId;
	}
	
	public void setRemoveListener(RemoveListener removeListener) {
		this.removeListener = removeListener;
	}
	
	public void setSlideCutAdapter(SlideCutListAdapter slideAdapter) {
		this.slideAdapter=slideAdapter;
		setAdapter(slideAdapter);
	}

	private void snapBack() {
		// The threshold is a fifth of the screen width: on a 1080 px screen, content moved 216 px
		// or more one way finishes the slide that way, and anything less snaps back to 0 without
		// animation.
		if(contentView.getScrollX() >= screenWidth/5){
			slideLeft();
		} else if(contentView.getScrollX() <= -screenWidth/5) {
			slideRight();
		}else{
			contentView.scrollTo(0, 0);
		}
	}

	private void slideLeft() {
		removeDirection=RemoveDirection.LEFT;
		// Animates to scrollX = screenWidth, taking as many milliseconds as pixels travelled; for
		// example, from 300 on a 1080 px screen it moves 780 px in 780 ms.
		int distation=screenWidth-contentView.getScrollX();
		
		scroller.startScroll(contentView.getScrollX(), 0, distation, 0,Math.abs(distation));
		postInvalidate();
	}

	private void slideRight() {
		removeDirection=RemoveDirection.RIGHT;
		// Animates to scrollX = -screenWidth; for example, from -300 on a 1080 px screen it moves
		// -780 px.
		int distation=screenWidth+contentView.getScrollX();
		
		scroller.startScroll(contentView.getScrollX(), 0, -distation, 0,Math.abs(distation));
		postInvalidate();
	}

	
	/**
	 * 初始化 
	 */
	@SuppressLint("UseSparseArrays")
	private void initView(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Display width in pixels, used both as the full slide distance and for the one-fifth
		// threshold.
		this.screenWidth = wm.getDefaultDisplay().getWidth();
		this.scroller = new Scroller(context);
		this.touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}
	
	private void recycleVelocityTracker(){
		// The null check lets dispatchTouchEvent and onTouchEvent both release the tracker during
		// the same up event.
		if(velocityTracker != null) { 
			velocityTracker.recycle(); 
			velocityTracker = null; 
		}
	}
	
	/**
	 * 恢复已滑出、等待删除的条目
	 */
	private void hideDeletedItem() {
		// Restores the waiting row in the adapter and clears both delPosition and the adapter's
		// slid mark; does nothing when no row is waiting.
		if (delPosition != -1) {
			slideAdapter.restoreItem(delPosition);
			delPosition = -1;
			
			slideAdapter.setSlideItemPosition(-1);
			
		}
	}

	public interface RemoveListener {
		/**
		 * Receives the side the row slid toward and the row's position.
		 */
		public void onRemove(RemoveDirection direction, int delPosition);
	}

	public enum RemoveDirection {
		RIGHT, LEFT;
	}
	
	private void trackVelocity(MotionEvent event){
		// Created only when needed, because it is released after each up event.
		if(velocityTracker == null) {
			velocityTracker=VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
	}
}
