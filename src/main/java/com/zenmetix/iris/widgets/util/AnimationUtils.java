package com.zenmetix.iris.widgets.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slides a panel (the voice control panel) down into view from the top edge, and back up out of
 * view.
 */
public class AnimationUtils
{
    /**
     * Makes the view visible and slides it down from one own height above its place.
     */
    public static void showAndAnimateFromTop(Context context, View view)
    {
        view.setVisibility(View.VISIBLE);
        view.startAnimation(slide(context, -1f, 0f));
    }

    /**
     * Slides the view up by its own height; it is GONE once the slide ends.
     */
    public static void animateToTopAndHide(Context context, final View view)
    {
        Animation animation = slide(context, 0f, -1f);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation(animation);
    }

    private static Animation slide(Context context, float fromY, float toY)
    {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(context.getResources().getInteger(android.R.integer.config_mediumAnimTime));
        return animation;
    }
}
