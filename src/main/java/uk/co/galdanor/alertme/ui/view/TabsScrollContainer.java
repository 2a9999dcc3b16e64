/*
 * A horizontal scroll bar for tabs that, when the can_hide attribute is true, slides itself out of
 * view five seconds after it is created or last shown. A HIDE_WHAT message on mHandler calls
 * hideTabBar; showTabBar restarts that timer and slides the bar back in, and both methods do
 * nothing when hiding is off.
 */
package uk.co.galdanor.alertme.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;

import uk.co.galdanor.alertme.R;

/**
 * A horizontal scroll container for the tab bar. When the <code>can_hide</code>
 * attribute is set, the bar hides itself after a timeout.
 */
public class TabsScrollContainer extends HorizontalScrollView {

	private static final int HIDE_TIMEOUT = 5 * 1000;

	private static final int HIDE_WHAT = 100;

	private Animation mFadeInAnimation;

	private Animation mFadeOutAnimation;

	private boolean mCanHide;

	/**
	 * The handler is bound to the looper of the thread that constructs the view, so the timed hide
	 * runs on that thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			hideTabBar();
		}
	};

	/**
	 * Constructor used when inflating from XML; reads the
	 * <code>can_hide</code> attribute from the supplied <code>AttributeSet</code>.
	 */
	public TabsScrollContainer(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TabsScrollContainer);

		mCanHide = a.getBoolean(R.styleable.TabsScrollContainer_can_hide, false);

		if (mCanHide) {
			mHandler.sendEmptyMessageDelayed(HIDE_WHAT, HIDE_TIMEOUT);
		}

		a.recycle();
	}

	/**
	 * Built from code, the bar can never hide, since no attributes are read.
	 */
	public TabsScrollContainer(Context context) {
		super(context);
		mCanHide = false;
	}

	/**
	 * Reports the title colour as the solid background, which View uses when drawing fading edges.
	 */
	@Override
	public int getSolidColor() {
		return this.getContext().getResources().getColor(R.color.screen_title);
	}

	public void showTabBar() {
		if (mCanHide) {
			mHandler.removeMessages(HIDE_WHAT);
			mHandler.sendEmptyMessageDelayed(HIDE_WHAT, HIDE_TIMEOUT);

			if (getVisibility() != View.VISIBLE) {
				setVisibility(View.VISIBLE);
				if (mFadeInAnimation == null) {
					mFadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.tab_bar_slide_in);
				}
				startAnimation(mFadeInAnimation);
			}
		}
	}

	public void hideTabBar() {
		if (mCanHide) {
			// A pending timed hide is dropped so it cannot start the animation a second time.
			mHandler.removeMessages(HIDE_WHAT);

			if (getVisibility() != View.GONE) {

				if (mFadeOutAnimation == null) {
					mFadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.tab_bar_slide_out);
					mFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							// do nothing here
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
							// do nothing here
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// Visibility becomes GONE only when the slide-out ends, so until then
							// a further hide call restarts the animation.
							setVisibility(View.GONE);
						}
					});
				}

				startAnimation(mFadeOutAnimation);
			}
		}
	}
}
