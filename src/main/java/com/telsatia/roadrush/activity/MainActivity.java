/*
 * Tells YGBaseActivity to use the native user-flow activity for sign-up screens and GameActivity
 * for play.
 */
package com.telsatia.roadrush.activity;

import com.telsatia.lib.app.YGBaseActivity;
import com.telsatia.lib.app.YGNativeUserFlowActivity;

public class MainActivity extends YGBaseActivity {
	
	@Override
	protected Class<?> getUserFlowActitityClass() {
		return YGNativeUserFlowActivity.class;
	}

	@Override
	protected Class<?> getGameActitityClass() {
		return GameActivity.class;
	}
}
