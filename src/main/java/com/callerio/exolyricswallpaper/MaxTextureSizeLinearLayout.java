/*
 * A LinearLayout that, on its first draw, records the canvas's maximum bitmap width and height
 * into the static TextureLimits fields when the canvas is hardware accelerated, then turns its own
 * drawing off.
 */
package com.callerio.exolyricswallpaper;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attr) {
    	super(context, attr);
    	
    	// LinearLayout skips onDraw by default, so this is needed for the measurement to run.
    	this.setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attr, int defStyle) {
    	super(context, attr, defStyle);
    	
    	this.setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // The limits are read only on API 14+ with a hardware-accelerated canvas; a software
        // canvas leaves TextureLimits unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
        		canvas.isHardwareAccelerated()) {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }

        // Turns drawing off after the first pass, so only one draw is ever sampled, even when it
        // was not accelerated.
        this.setWillNotDraw(true);
    }

}
