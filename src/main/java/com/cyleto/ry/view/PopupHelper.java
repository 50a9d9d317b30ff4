/*
 * Shows a content view in a focusable PopupWindow anchored to the bottom of the screen, with the
 * full display width and a quarter of its height. It returns the window so the caller can dismiss
 * it. Size, background, touch flags and animation are all set before showAtLocation.
 */
package com.cyleto.ry.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.cyleto.ry.R;

public class PopupHelper {
	
	public static PopupWindow showAtBottom(Activity context, ViewGroup contentView){
		
		WindowManager windowManager = context.getWindowManager();
        Display defaultDisplay = windowManager.getDefaultDisplay();
        int width = defaultDisplay.getWidth();
        // For example, a 1920 px tall display gives a 480 px popup.
        int height = (int) (defaultDisplay.getHeight()*0.25f);
		
		
		// Inside the popup the content wraps its width and fills the height.
		ViewGroup.LayoutParams layoutParams = 
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		contentView.setLayoutParams(layoutParams);
		
		PopupWindow popupWindow = new PopupWindow(context);
    	popupWindow.setWidth(width);
    	popupWindow.setHeight(height);
    	popupWindow.setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
    	popupWindow.setContentView(contentView);
    	popupWindow.setTouchable(true);
    	popupWindow.setOutsideTouchable(true);
    	
    	// This white background replaces the transparent one set just before.
    	popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.color.white));
    	// 动画效果的设置
    	popupWindow.setAnimationStyle(R.style.AnimBottom);

    	// 设置可获取焦点
    	popupWindow.setFocusable(true);
    	
    	// Gravity.BOTTOM with zero offsets places the popup flush against the bottom edge.
    	popupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
		
		return popupWindow;
	}
}
