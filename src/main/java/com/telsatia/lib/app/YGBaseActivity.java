package com.telsatia.lib.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telsatia.lib.ws.model.ActionObject;

/**
 * The launcher: registers itself as the app's base activity, starts the game screen and
 * finishes when it ends. It also opens the user flow and runs actions for the other screens.
 */
public abstract class YGBaseActivity extends Activity {

	public static final int REQUEST_CODE_GAME = 101;
	public static final int REQUEST_CODE_USER_FLOW = 102;
	public static final String EXTRA_FLOW = "flow";

	protected abstract Class<?> getUserFlowActitityClass();

	protected abstract Class<?> getGameActitityClass();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((YGApplication) getApplication()).setBaseActivity(this);
		if (savedInstanceState == null) {
			startActivityForResult(new Intent(this, getGameActitityClass()), REQUEST_CODE_GAME);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_GAME) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		YGApplication app = (YGApplication) getApplication();
		if (app.getBaseActivity() == this) {
			app.setBaseActivity(null);
		}
		super.onDestroy();
	}

	public void openUserFlow(Activity activity) {
		openUserFlow(activity, null);
	}

	/**
	 * Starts the user flow for a result (request code 102) that comes back to activity.
	 */
	public void openUserFlow(Activity activity, String flow) {
		Intent intent = new Intent(activity, getUserFlowActitityClass());
		intent.putExtra(EXTRA_FLOW, flow);
		activity.startActivityForResult(intent, REQUEST_CODE_USER_FLOW);
	}

	/**
	 * Starts the intent of the action's typed form, if it has one.
	 */
	public void doAction(Context context, ActionObject action) {
		ActionObject typedAction = action.toTypedActionObject();
		Intent intent = (typedAction == null) ? null : typedAction.generateIntent(context);
		if (intent != null) {
			context.startActivity(intent);
		}
	}
}
