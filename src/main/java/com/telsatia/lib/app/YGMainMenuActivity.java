/*
 * A full-screen Android main menu that shows a gallery of featured apps fetched from a web
 * service, a page indicator beneath it, and profile, friend-list and join buttons whose state
 * follows the player's registration. Every screen change goes through sendMessage(int), which runs
 * the matching private method at once on the calling thread. MyHandler adds only the delayed
 * indicator update and forwards any other id back into sendMessage. init builds the views and
 * starts the app-list request. The web-service callbacks then fill the gallery or show the error
 * image, and onStart retries the load while the error flag remains set.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.YGGallery;
import com.telsatia.lib.widget.YGGalleryIndicator;
import com.telsatia.lib.ws.model.ActionObject;
import com.telsatia.lib.ws.model.AppProfileArray;
import com.telsatia.lib.ws.model.AppProfileObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestFactory;

import org.json.JSONArray;

/**
 * Serves as its own web-service callback, but both callbacks act only on the request object it is
 * currently holding in mRequestAppList.
 */
public class YGMainMenuActivity extends Activity implements WSRequest.IWSRequestCallback {

	YGApplication mApp = null;

	/**
	 * The pending app-list request, or null when none is outstanding. Callbacks compare against it
	 * by identity, and onDestroy cancels it.
	 */
	private WSRequest mRequestAppList = null;

	// control
	private boolean isLoading = false;
	/**
	 * Set by showErrorScreen and cleared by hideErrorScreen. onStart reads it to decide whether to
	 * request the gallery contents again.
	 */
	private boolean mHasNetworkError = false;

	// handler
	private static final int MSG_UPDATE_INDICATOR 	= 0;
	/**
	 * Action ids dispatched by sendMessage. They must stay distinct because a single switch maps
	 * each id to one action, and an id with no case, including MSG_UPDATE_INDICATOR, does nothing
	 * there.
	 */
	private static final int MSG_SHOW_FEED_OVERLAY 	= 1;
	private static final int MSG_LOAD_GALLERY_CONTENTS = 2;
	private static final int MSG_SHOW_LOADING 		= 3;
	private static final int MSG_HIDE_LOADING 		= 4;
	private static final int MSG_ENABLE_GO_BTN 		= 5;
	private static final int MSG_DISABLE_GO_BTN 	= 6;
	private static final int MSG_SHOW_ERROR			= 7;
	private static final int MSG_HIDE_ERROR			= 8;
	private static final int MSG_HIDE_FEED_OVERLAY 	= 9;
	private static final int MSG_SHOW_JOIN_BTN 		= 10;
	private static final int MSG_HIDE_JOIN_BTN 		= 11;
	private static final int MSG_DISABLE_PROFILE_BTN = 12;
	private static final int MSG_ENABLE_PROFILE_BTN = 13;
	private static final int MSG_DISABLE_FRIEND_BTN = 14;
	private static final int MSG_ENABLE_FRIEND_BTN = 15;

	// views
	private YGGallery		mGallery = null;
	private YGGalleryIndicator mIndicator = null;
	private ImageButton 	mCloseBtn = null;
	private ImageButton 	mPlaceholderNom = null;

	private Context	mContext = null;
	private YGMainMenuActivity mActivity = null;
	private MyHandler mHandler;
	
	public static final String LOG_TAG_PREFIX = "main_menu";

	private FeedOverlay mFeedOverlay = null;

	/**
	 * Protected so a subclass can swap the feed overlay layouts. They are read only when
	 * showFeedOverlay creates a new overlay.
	 */
	protected int mID_LAYOUT_FEED_SCREEN = R.layout.feed_overlay_screen;
	protected int mID_LAYOUT_FEED_ITEM = R.layout.feed_item_in_slide;
	protected int mID_LAYOUT_LEADERBOARD_SCREEN = R.layout.leaderboard_screen;

	/**
	 * VIEWPORT_NUM sets how many positions the indicator draws, and FEATURED_APP_NUM is the item
	 * count asked of the "featured" app list.
	 */
	private static final int VIEWPORT_NUM = 5;
	private static final int FEATURED_APP_NUM = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The handler must exist before init runs, because loadGalleryContents posts the request
		// submission to it.
		mHandler = new MyHandler();

		mApp = (YGApplication) getApplication();

		// Each menu keeps its own references, so a destroyed one is not held after it.
		mContext = this;
		mActivity = this;
		
		init();

	}

    @Override
    protected void onDestroy()
    {
    	// A request still in flight is cancelled before the gallery is cleaned up.
    	if (mRequestAppList != null)
    	{
    		mRequestAppList.cancel();
    	}
    	mGallery.cleanUp();
    	super.onDestroy();
    }

	@Override
	protected void onResume() {
		super.onResume();
		
		// Only Player.NOT_REGISTERED disables profile and friends and shows the join button. Every
		// other value is treated as a registered player and also opens the feed overlay, which
		// showFeedOverlay creates at most once while one is open.
		switch (mApp.isRegisteredPlayer()) {
		case Player.NOT_REGISTERED:
			sendMessage(MSG_DISABLE_PROFILE_BTN);
			sendMessage(MSG_DISABLE_FRIEND_BTN);
			sendMessage(MSG_SHOW_JOIN_BTN);
			break;
		default:
			sendMessage(MSG_ENABLE_PROFILE_BTN);
			sendMessage(MSG_ENABLE_FRIEND_BTN);
			sendMessage(MSG_SHOW_FEED_OVERLAY);
			sendMessage(MSG_HIDE_JOIN_BTN);
			break;
		}
		
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A failed earlier load is retried each time the activity becomes visible again.
		if (mHasNetworkError) {
			sendMessage(MSG_LOAD_GALLERY_CONTENTS);
		}
		
		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".start", "", System.currentTimeMillis());
	}
	
	@Override
	protected void onPause()
	{
		// The end event is logged and the logs are posted only when the activity is really
		// finishing, not on every pause.
		if (isFinishing())
		{
			YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".end", "", System.currentTimeMillis());
			YGLogManager.getInstance().postLogs();
		}
		super.onPause();
	}

	private void init() {

		// The layout has to be set first, since the go-button action that follows looks its view
		// up with findViewById.
		setContentView(R.layout.main_menu_screen);
		
		// disable the go button for gallery initialization
		sendMessage(MSG_DISABLE_GO_BTN);

		// view init
		mPlaceholderNom = (ImageButton) findViewById(R.id.iv_main_menu_logo);
		
		mCloseBtn = (ImageButton) findViewById(R.id.btn_close_button);
		mCloseBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				cleanupAndFinish();
			}
		});

		// indicator
		mIndicator = (YGGalleryIndicator) findViewById(R.id.gal_indicator);
		mIndicator.setViewNumber(VIEWPORT_NUM);

		// gallery init
		mGallery = (YGGallery) findViewById(R.id.gal_game_gallery);

		mGallery.setOnLoadedListener(new YGGallery.OnLoadedListener() {

			public void onDataLoaded() {
				sendMessage(MSG_HIDE_LOADING);
				sendMessage(MSG_ENABLE_GO_BTN);
			}

		});

		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				YGGallery.GalleryAdapter ga = (YGGallery.GalleryAdapter) parent.getAdapter();
				int len = ga.getCount();

				// In endless mode the adapter's first and last positions act as wrap-around slots,
				// so selecting one jumps to the opposite real item. For example, with len 7,
				// position 0 becomes 5 and position 6 becomes 1, which keeps the selection within
				// 1 to 5.
				if (mGallery.isEndless()) {
					if (position < 1) {
						position = len - 2;
						parent.setSelection(position);
					} else if (position > len - 2) {
						position = 1;
						parent.setSelection(position);
					}
				}

				ga.setCurrentPosition(position);

				// update the indicator
				final Message msg = new Message();
				msg.what = MSG_UPDATE_INDICATOR;
				// The indicator counts from zero over real items, so the endless offset is
				// subtracted. For example, position 3 with an offset of 1 selects indicator slot
				// 2.
				msg.arg1 = position - mGallery.getEndlessOffset();
				(new Thread() {

					@Override
					public void run() {

						// Removing queued updates before posting a new one with a 75 ms delay
						// means rapid scrolling updates the indicator only for the last selection.
						// The handler still runs handleMessage on the thread whose looper it was
						// created on.
						mHandler.removeMessages(MSG_UPDATE_INDICATOR);
						mHandler.sendMessageDelayed(msg, 75);

					}
				}).start();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		
		sendMessage(MSG_LOAD_GALLERY_CONTENTS);

	}

	/**
	 * Requests the featured app list shown in the gallery.
	 */
	private void loadGalleryContents() {

		// Hides the error image before a retry, which also clears the error flag.
		if (mHasNetworkError) {
			sendMessage(MSG_HIDE_ERROR);
		}
		sendMessage(MSG_SHOW_LOADING);

		// Load the apps
		WSRequestFactory requestFactory = mApp.getRequestFactory();
		mRequestAppList = requestFactory.createRequestGetAppList(mActivity,
				"featured", FEATURED_APP_NUM);

		// Yield to UI thread before launching network requests
		if (mRequestAppList != null) {
			// The submit call is posted to the handler rather than made inline, so it runs after
			// the current UI work finishes.
			mHandler.post(new Runnable()
			{
			    public void run()
			    {
			        mRequestAppList.submit();
			    }
			});
		}

	}

	/**
	 * Handles the indicator update itself and replays every other id through sendMessage, so an
	 * action sent via the handler runs on the handler's thread.
	 */
	class MyHandler extends Handler {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_UPDATE_INDICATOR:
				mIndicator.setSelection(msg.arg1);
				break;

			default:
				YGMainMenuActivity.this.sendMessage(msg.what);
				break;
			}

		}

	}

	/**
	 * Perform the action for the given identifier immediately.
	 * 
	 * @param msgId
	 *            Action identifier.
	 */
	public void sendMessage(int msgId) {

		// Runs synchronously on whichever thread calls it. Because the actions touch views,
		// callers outside the UI thread go through mHandler instead.
		switch (msgId) {

		case MSG_ENABLE_GO_BTN:
			// go button
			enableGoButton();
			break;

		case MSG_DISABLE_GO_BTN:
			disableGoButton();
			break;

		case MSG_ENABLE_PROFILE_BTN:
			enableProfileButton();
			break;

		case MSG_DISABLE_PROFILE_BTN:
			disableProfileButton();
			break;
			
		case MSG_ENABLE_FRIEND_BTN:
			enableFriendButton();
			break;
			
		case MSG_DISABLE_FRIEND_BTN:
			disableFriendButton();
			break;

		case MSG_SHOW_ERROR:
			showErrorScreen();
			break;

		case MSG_HIDE_ERROR:
			hideErrorScreen();
			break;

		case MSG_SHOW_LOADING:
			showLoadingScreen();
			break;

		case MSG_LOAD_GALLERY_CONTENTS:
			loadGalleryContents();
			break;

		case MSG_HIDE_LOADING:
			hideLoadingScreen();
			break;

		case MSG_SHOW_FEED_OVERLAY:
			showFeedOverlay();
			break;
			
		case MSG_HIDE_FEED_OVERLAY:
			hideFeedOverlay();
			break;

		case MSG_SHOW_JOIN_BTN:
			showJoinButton();
			break;
		
		case MSG_HIDE_JOIN_BTN:
			hideJoinButton();
			break;
			
		default:
			break;

		}

	}
	
	/**
	 * Disable the go button for gallery initialization (loading)
	 */
	private void disableGoButton() {
		// go button
		findViewById(R.id.btn_go_button).setEnabled(false);
		((ImageButton) findViewById(R.id.btn_go_button))
				.setColorFilter(getResources().getColor(R.color.mm_indicator_unselected));
	}

	/**
	 * Undoes disableGoButton by re-enabling the button and removing its grey tint.
	 */
	private void enableGoButton() {
		findViewById(R.id.btn_go_button).setEnabled(true);
		((ImageButton) findViewById(R.id.btn_go_button)).clearColorFilter();
	}

	private void disableProfileButton() {
		// profile button
		findViewById(R.id.btn_profile).setEnabled(false);
		((ImageButton) findViewById(R.id.btn_profile))
			.setImageResource(R.drawable.mainmenu_btn_profile_disabled);
	}
	
	/**
	 * The profile and friend buttons swap drawables instead of tinting to show their enabled
	 * state.
	 */
	private void enableProfileButton() {
		findViewById(R.id.btn_profile).setEnabled(true);
		((ImageButton) findViewById(R.id.btn_profile))
			.setImageResource(R.drawable.mainmenu_btn_profile);
	}
	
	private void disableFriendButton() {
		// friend list button
		findViewById(R.id.btn_friend_list).setEnabled(false);
		((ImageButton) findViewById(R.id.btn_friend_list))
			.setImageResource(R.drawable.mainmenu_btn_friends_disabled);
	}
	
	private void enableFriendButton() {
		findViewById(R.id.btn_friend_list).setEnabled(true);
		((ImageButton) findViewById(R.id.btn_friend_list))
			.setImageResource(R.drawable.mainmenu_btn_friends);
	}

	/**
	 * The error image is made invisible rather than removed, and the flag is cleared so onStart
	 * will not reload.
	 */
	private void hideErrorScreen() {
		mHasNetworkError = false;
		findViewById(R.id.iv_network_error).setVisibility(View.INVISIBLE);
	}

	private void showErrorScreen() {
		mHasNetworkError = true;
		findViewById(R.id.iv_network_error).setVisibility(View.VISIBLE);
	}
	
	/**
	 * The button and its wrapper group are toggled together so neither stays visible alone.
	 */
	private void showJoinButton() {
		findViewById(R.id.btn_join).setVisibility(View.VISIBLE);
		findViewById(R.id.grp_join_wrapper).setVisibility(View.VISIBLE);
	}
	
	private void hideJoinButton() {
		findViewById(R.id.btn_join).setVisibility(View.INVISIBLE);
		findViewById(R.id.grp_join_wrapper).setVisibility(View.INVISIBLE);
	}

	/**
	 * Show the loading screen.
	 */
	private void showLoadingScreen() {
		isLoading = true;
		findViewById(R.id.grp_loading).setVisibility(View.VISIBLE);
	}

	/**
	 * Hide the loading screen.
	 */
	private void hideLoadingScreen() {
		// Guarded by isLoading, so repeated hide requests, such as the gallery's load callback
		// arriving after an error, do nothing.
		if (isLoading) {
			findViewById(R.id.grp_loading).setVisibility(View.INVISIBLE);
			isLoading = false;
		}
	}
	
	/**
	 * Display the feed web overlay and initialize the template layout.
	 */
	protected void showFeedOverlay() {
		// Creates and shows an overlay only when none exists, and hides the logo placeholder at
		// the same time.
		if (mFeedOverlay == null) {
			mFeedOverlay = new FeedOverlay(this);
			mFeedOverlay.setLayoutResource(FeedOverlay.LAYOUT_SCREEN,
					mID_LAYOUT_FEED_SCREEN);
			mFeedOverlay.setLayoutResource(FeedOverlay.LAYOUT_ITEM,
					mID_LAYOUT_FEED_ITEM);
			mFeedOverlay.setLayoutResource(FeedOverlay.LAYOUT_LEADERBOARD_SCREEN,
					mID_LAYOUT_LEADERBOARD_SCREEN);
			mFeedOverlay.setOnDismissListener(mlistenerOnDismiss);
			mFeedOverlay.show();
			
			mPlaceholderNom.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Hide the feed web overlay.
	 */
	protected void hideFeedOverlay() {
		// Dismissing triggers mlistenerOnDismiss, which clears the reference.
		if (mFeedOverlay != null) {
			mFeedOverlay.dismiss();
		}
		
	}
	
	/**
	 * Listener to handle when the feed web overlay is dismissed.
	 */
	DialogInterface.OnDismissListener mlistenerOnDismiss = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			// Clearing the reference lets the next showFeedOverlay call build and show a fresh
			// overlay.
			mFeedOverlay = null;
		}
	};

	/**
	 * Handle when the app list has been loaded from the server.
	 * 
	 * @param request
	 *            Client request object.
	 */
	private void onAppListLoadedFromServer(WSRequest request) {

		// A non-null result is cast to JSONArray and wrapped as app profiles. A null result leaves
		// the gallery unchanged.
		Object result = request.getResult();

		// verify we have received a app list result
		if (result != null) {

			AppProfileArray profileListResult = new AppProfileArray(
					(JSONArray) result);

			// read in the app data, and bind it to the galleryview
			mGallery.setGalleryData(profileListResult);
			
			// The indicator is attached after the data is set, so it reflects the new item list.
			mGallery.setIndicator(mIndicator);

		}

	}

	public void receivedResponse(WSRequest request) {
		// Identity comparison ignores callbacks from requests other than the current one. The
		// field is then cleared so the request is not cancelled again on destroy.
		if (request == mRequestAppList) {
			onAppListLoadedFromServer(request);
			mRequestAppList = null;
		}
	}

	public void receivedError(WSRequest request) {
		if (request == mRequestAppList) {
			sendMessage(MSG_HIDE_LOADING);
			sendMessage(MSG_SHOW_ERROR);
			mRequestAppList = null;
		}
	}

	/**
	 * User action handler.
	 * 
	 * @param view
	 *            View that caused the action to fire.
	 */
	public void mainMenuAction(View view) {

		// play button
		if (view.getId() == R.id.btn_go_button) {
			
			// Takes the adapter's current item, kept up to date by the selection listener. The
			// action runs only when the base activity and the item's action data both exist.
			AppProfileObject currentObj = (AppProfileObject) ((YGGallery.GalleryAdapter)mGallery.getAdapter()).getCurrentItem();
			ActionObject action = currentObj.getActionData();
			
			YGBaseActivity base = mApp.getBaseActivity();
			if (base != null && action != null) {
				base.doAction(this, action);
			}
		}

		// profile button
		else if (view.getId() == R.id.btn_profile) {
			YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".my_profile.click", "", System.currentTimeMillis());
			Intent intent = new Intent(this, UserProfileActivity.class);
			startActivity(intent);
		}

		// feedback button
		else if (view.getId() == R.id.btn_feedback) {
            Player me = mApp.getPlayer();
                        
            // Builds a mailto intent. The subject template is formatted with the player's
            // nickname, and the body with app name, version, device manufacturer, model and SDK
            // string.
            Uri uri = Uri.parse("mailto:" + getResources().getString(R.string.feedback_to_address));
    		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);            
            String templateSubject = mApp.getString(R.string.feedback_subject);
            String subject = String.format(templateSubject, me.getNickname());
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            String templateBody = mApp.getString(R.string.feedback_body_app_info);
            String strBody = String.format(templateBody, mApp.getAppName(), mApp.getAppVersion(),
            				Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK);
            intent.putExtra(Intent.EXTRA_TEXT, strBody);
            mContext.startActivity(intent);
		}
		
		// join button
		else if (view.getId() == R.id.btn_join) {
			// Starts the user sign-up flow through the base activity, logging an error when there
			// is none. The click is logged either way.
			YGBaseActivity base = mApp.getBaseActivity();
			if (base != null) {
				mApp.getBaseActivity().openUserFlow(this);
			} else {
				Log.e("YG Platform", "Error fetching base activity.");
			}
			YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".menu.click", "non-registered", System.currentTimeMillis());
		}
	}
	
	private void cleanupAndFinish() {
		// The feed overlay is dismissed before finishing so it does not outlive the activity.
		sendMessage(MSG_HIDE_FEED_OVERLAY);
		finish();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		
		switch (keyCode) {
		// Back runs the same cleanup as the close button and then still passes the key to the
		// default handling.
		case KeyEvent.KEYCODE_BACK:
			cleanupAndFinish();
			res = super.onKeyDown(keyCode, event);
			break;
		default:
			res = super.onKeyDown(keyCode, event);
			break;
		}
		
		return res;
	}
	

}
