package com.telsatia.lib.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.telsatia.lib.R;

/**
 * A row of dots, one for each gallery item; the selected one is marked.
 */
public class YGGalleryIndicator extends LinearLayout {

	private static final int DOT_SIZE_DP = 8;

	public YGGalleryIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewNumber(int number) {
		removeAllViews();
		int size = (int) (DOT_SIZE_DP * getResources().getDisplayMetrics().density);
		for (int i = 0; i < number; i++) {
			LayoutParams params = new LayoutParams(size, size);
			params.setMargins(size / 2, 0, size / 2, 0);
			addView(new View(getContext()), params);
		}
		setSelection(0);
	}

	@SuppressWarnings("deprecation")
	public void setSelection(int index) {
		for (int i = 0; i < getChildCount(); i++) {
			View dot = getChildAt(i);
			dot.setSelected(i == index);
			dot.setBackgroundColor((i == index) ? Color.WHITE
					: getResources().getColor(R.color.mm_indicator_unselected));
		}
	}
}
