/*
 * Shows a user's profile (nickname, photo and most recently played app) and lets the nickname be
 * edited and saved. init wires the views and asks the server for the user profile. Success of that
 * request starts a second request for the last played app's profile. receivedResponse and
 * receivedError route each callback by comparing it with the three request fields, which also stop
 * duplicate loads while a request is pending. mNickname holds the nickname last accepted for
 * display and mInEdit tracks edit mode; a save stores the new name at once and the update's error
 * callback rolls it back from mPreviousNickname.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.AsyncImageView;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.lib.ws.model.ActionObject;
import com.telsatia.lib.ws.model.AppProfileObject;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.request.WSRequestDispatcher;
import com.telsatia.lib.ws.request.WSRequestFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileActivity extends Activity implements WSRequest.IWSRequestCallback, TextWatcher
{
    /**
     * Intent key for the int id of the profile to show; when the extra is absent, init falls back
     * to the current player's own id.
     */
    public static final String USER_ID = "YoinkId";
    /**
     * Intent key for an optional layout resource; any layout passed here must hold views with
     * every id that init and the mode switches look up.
     */
    public static final String LAYOUT_ID = "LayoutId";

    public static final String LOG_TAG_PREFIX = "user_profile";
    
    protected int   mID_LAYOUT_USER_PROFILE_SCREEN = R.layout.user_profile_screen;
    /**
     * Starts as the default profile layout and is replaced in init only when the intent carries a
     * LAYOUT_ID extra.
     */
    private int     mLayoutId = mID_LAYOUT_USER_PROFILE_SCREEN;
    /**
     * Stays 0 when the activity has no intent; a value of 0 keeps the app button's action from
     * running.
     */
    private int mUserId;
    private int mAppId;
    private LeaderboardScoreObject mUserData;
    private AppProfileObject mAppData;
    private Player  mMe;
    private String mNickname;
    /**
     * Set only when an update request is submitted, so receivedError for that update can restore
     * the name shown before the save.
     */
    private String mPreviousNickname;
    /**
     * True between switchToEditMode and switchToViewMode; the back key and the app button both
     * check it.
     */
    private boolean mInEdit;
    
    private TextView mtvNickname;
    private EditText metNickname;
    private Button  mbtnApp;
    private TextView mAppText;
    private AsyncImageView mivAppIcon;
    private AsyncImageView mivPhoto;
    private ImageButton mbtnEdit;
    private ImageButton mbtnSave;
    private ImageButton mbtnCancel;
    private ImageButton mbtnExit;
    private ProgressBar mpbLoadingUser;
    private ProgressBar mpbLoadingApp;
    private String murlPhoto;
    
    /**
     * Each request field is non-null only while its request is pending, because both callbacks set
     * it back to null once handled.
     */
    private WSRequest  mrequestUserProfile;
    private WSRequest  mrequestAppProfile;
    private WSRequest  mrequestUpdateUserProfile;
    
    /**
     * Non-null while the exit confirmation dialog is showing, which stops a second back press or
     * cancel click from opening another one.
     */
    private Dialog mdlgExit;
    
    public UserProfileActivity()
    {
        super();
        mUserId = 0;
        mAppId = 0;
        mUserData = null;
        mAppData = null;
        mMe = null;
        mNickname = "";
        mInEdit = false;
        
        mtvNickname = null;
        metNickname = null;
        mbtnApp = null;
        mAppText = null;
        mivAppIcon = null;
        mivPhoto = null;
        mbtnEdit = null;
        mbtnSave = null;
        mbtnCancel = null;
        mbtnExit = null;
        mpbLoadingUser = null;
        mpbLoadingApp = null;
        murlPhoto = null;
        mdlgExit = null;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which init calls, or Android rejects the window feature
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        init();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels whichever of the three requests is still pending, since finished ones have
        // already been cleared to null by the callbacks.
        if (mrequestUserProfile != null)
        	mrequestUserProfile.cancel();
        if (mrequestAppProfile != null)
        	mrequestAppProfile.cancel();
        if (mrequestUpdateUserProfile != null)
        	mrequestUpdateUserProfile.cancel();
        super.onDestroy();
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        /* start logging */
        YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".start", "user_id:" + mUserId, System.currentTimeMillis());
    }
    
    @Override
    protected void onPause()
    {
    	// finishing activity
    	if (isFinishing())
    	{
    		/* end logging */
    		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".end", "user_id:" + mUserId, System.currentTimeMillis());
    		
    		YGLogManager.getInstance().postLogs();
    	}
    	super.onPause();
    }
    
    private void init()
    {
        // get me
    	YGApplication app = (YGApplication)getApplication();
    	mMe = app.getPlayer();
    	
        // init parameters
        Intent intent = getIntent();
        if (intent != null)
        {
            // The extras are read before setContentView so that the chosen layout is the one
            // inflated.
            mUserId = intent.getIntExtra(USER_ID, mMe.getYoinkId());
            mLayoutId = intent.getIntExtra(LAYOUT_ID, mID_LAYOUT_USER_PROFILE_SCREEN);
        }
        
        // render screen
        setContentView(mLayoutId);
        
        // views
        mivAppIcon = (AsyncImageView)findViewById(R.id.iv_app_icon);
        mivPhoto = (AsyncImageView)findViewById(R.id.iv_user_photo);
        mpbLoadingUser = (ProgressBar)findViewById(R.id.pb_loading_user);
        mpbLoadingApp = (ProgressBar)findViewById(R.id.pb_loading_app);
        
        mtvNickname = (TextView)findViewById(R.id.tv_nickname);
        metNickname = (EditText)findViewById(R.id.et_nickname);
        // The activity is its own watcher, so every change to the edit field, including the
        // setText calls made in code, runs validateNickname.
        metNickname.addTextChangedListener(this);
        
        // most recently played app
        mAppText = (TextView)findViewById(R.id.tv_app_text);
        mbtnApp = (Button)findViewById(R.id.btn_market);
        mbtnApp.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
            	YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".app.click", String.valueOf(mUserData.getLastPlayedAppId()), System.currentTimeMillis());
            	
            	// The action only runs for a known user, outside edit mode, and after the app
            	// profile has loaded.
            	if (mUserId != 0 && !mInEdit && mAppData != null)
            	{
            		ActionObject action = mAppData.getActionData();
            		if (action != null)
            		{
            			YGApplication app = (YGApplication) getApplication();
            			YGBaseActivity baseActivity = app.getBaseActivity();
            			if (baseActivity != null)
            			{
            				baseActivity.doAction(getApplication(), action);
            			}
            		}
            	}
            }
        });

        mbtnEdit = (ImageButton)findViewById(R.id.btn_edit);
        // Edit stays disabled until the user profile arrives and onUserProfileLoadedFromServer
        // enables it.
        mbtnEdit.setEnabled(false);
        mbtnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* log edit profile button click */
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".edit.click", "", System.currentTimeMillis());
				
				switchToEditMode();
			}
		});
        mbtnSave = (ImageButton)findViewById(R.id.btn_save);
        // Save stays disabled until validateNickname sees a valid nickname.
        mbtnSave.setEnabled(false);
        mbtnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* log save profile button click */
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".save.click", "", System.currentTimeMillis());
				
				saveUserProfile();
			}
		});
        
        mbtnCancel = (ImageButton)findViewById(R.id.btn_cancel);
        mbtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* log cancel profile button click */
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".cancel.click", "", System.currentTimeMillis());
				
				// Cancel takes the same path as the back key in edit mode, so a valid changed name
				// triggers the confirmation dialog.
				confirmExitFromEditMode();
			}
		});
        
        mbtnExit = (ImageButton)findViewById(R.id.btn_close);
        mbtnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* log exit profile button click */
                YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".exit.click", "", System.currentTimeMillis());
                
                finish();
			}
		});
        
        // Only the user profile is requested here; the app profile request depends on the last
        // played app id inside that response.
        loadUserProfileFromServer();
    }
    
    private void loadUserProfileFromServer()
    {
    	// A second call while the request is pending does nothing; if the factory returns no
    	// request, nothing is submitted and the spinner stays hidden.
    	if (mrequestUserProfile == null)
    	{
	    	YGApplication app = (YGApplication)getApplication();
	    	WSRequestFactory factory = app.getRequestFactory();
	    	mrequestUserProfile = factory.createRequestGetUserProfile(this, mUserId);
	    	if (mrequestUserProfile != null)
	    	{
	    		mrequestUserProfile.submit();
	    		mpbLoadingUser.setVisibility(View.VISIBLE);
	    	}
    	}
    }
    
    private void loadAppProfileFromServer()
    {
    	// Same guard as for the user profile, so only one app profile request is ever pending.
    	if (mrequestAppProfile == null)
    	{
	    	YGApplication app = (YGApplication)getApplication();
	    	WSRequestFactory factory = app.getRequestFactory();
	    	mrequestAppProfile = factory.createRequestGetAppProfile(this, mAppId);
	    	if (mrequestAppProfile != null)
	    	{
	    		mrequestAppProfile.submit();
	    		mpbLoadingApp.setVisibility(View.VISIBLE);
	    	}
    	}
    }
    
    private void onUserProfileLoadedFromServer(WSRequest requestReceived)
    {
    	JSONObject obj = (JSONObject)requestReceived.getResult();
        if (obj != null)
        {
            // A null result leaves the screen as it is, with the edit button still disabled.
            mUserData = new LeaderboardScoreObject(obj);
            if (mUserData != null)
            {
            	YGApplication app = (YGApplication)getApplication();
            	
            	// A missing nickname becomes an empty string so later equals calls on mNickname
            	// cannot meet null.
            	mNickname = mUserData.getNickName();
            	if (mNickname == null)
            		mNickname = "";
    	        mtvNickname.setText(mNickname);
    	        // Filling the edit field here also triggers validateNickname through the text
    	        // watcher.
    	        metNickname.setText(mNickname);
    	        
    	        // The second photo URL is preferred, and the first one is used when the second is
    	        // null or empty.
    	        murlPhoto = mUserData.getPhotoUrl2();
                if (murlPhoto == null || murlPhoto.length() == 0)
                {
                    murlPhoto = mUserData.getPhotoUrl1();
                }
                mivPhoto.fetch(murlPhoto, app);
                
                mbtnEdit.setEnabled(true);
                
                // load the profile of the user's last played app
                mAppId = mUserData.getLastPlayedAppId();
                loadAppProfileFromServer();              
            }
        }
    }
    
    private void onAppProfileLoadedFromServer(WSRequest requestReceived)
    {
    	JSONObject obj = (JSONObject)requestReceived.getResult();
        if (obj != null)
        {
            mAppData = new AppProfileObject(obj);
            if (mAppData != null)
            {
            	// app icon, app name, and action data
                String url = mAppData.getIconUrl();
                mivAppIcon.fetch(url, (YGApplication)getApplication());
                
                mAppText.setText(mAppData.getAppName());
                
            	// The button becomes clickable only for a positive user id, although it is always
            	// enabled once app data has loaded.
            	mbtnApp.setClickable(mUserId > 0);
				mbtnApp.setEnabled(true);
            }
        }
    }
    
    private void switchToEditMode()
	{
    	// display content
		mtvNickname.setVisibility(View.GONE);
        
		// sync view
		metNickname.setText(mtvNickname.getText());
		
		metNickname.setVisibility(View.VISIBLE);
		metNickname.clearFocus();
		
        // button area
		mbtnEdit.setVisibility(View.GONE);
		mbtnExit.setVisibility(View.GONE);
		// Disabling save after the setText above means save stays off until the user actually
		// types.
		mbtnSave.setEnabled(false);
		mbtnSave.setVisibility(View.VISIBLE);
		mbtnCancel.setVisibility(View.VISIBLE);
        
        View ivMode = findViewById(R.id.iv_edit_mode);
        ivMode.setVisibility(View.VISIBLE);
        
        // hide the soft keyboard
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // Focus is cleared and the keyboard hidden so entering edit mode does not open the
        // keyboard on its own.
        imm.hideSoftInputFromWindow(metNickname.getWindowToken(), 0);
        
        mInEdit = true;
	}
    
    private void switchToViewMode()
	{
    	// update style, visibility and content
		mtvNickname.setText(mNickname);
		mtvNickname.setVisibility(View.VISIBLE);

		metNickname.setVisibility(View.GONE);
		metNickname.clearFocus();
		mbtnSave.setVisibility(View.GONE);
		mbtnSave.setEnabled(false);
		
		mbtnCancel.setVisibility(View.GONE);
		
		View ivMode = findViewById(R.id.iv_edit_mode);
		ivMode.setVisibility(View.GONE);
		
		// The error marker is hidden on leaving edit mode so it does not show over the read-only
		// nickname.
		View ivError = findViewById(R.id.iv_nickname_error);
		ivError.setVisibility(View.GONE);
		
		mbtnEdit.setVisibility(View.VISIBLE);
	    mbtnExit.setVisibility(View.VISIBLE);
		mInEdit = false;
	}

    private void saveUserProfile()
	{
		// check nickname length. 
		String nickname = metNickname.getText().toString();
		// An unchanged name leaves edit mode without contacting the server.
		if (mNickname.equals(nickname))
		{
			// nickname is not changed, close "edit" mode
			switchToViewMode();
		}
		else
		{
			int length = nickname == null ? 0 : nickname.length();
			// Bounds are inclusive: "abcd" (4) and a 16-character name are sent, while "abc" (3)
			// shows the error marker and disables save.
			if(length >= 4 && length <= 16)
			{
				// update user profile to server
	            String profile;
	            try
	            {
	                JSONObject jsonProfile = new JSONObject();
	                
	                jsonProfile.put("display_name", nickname);
	                
	                profile = jsonProfile.toString();
	            }
	            catch(JSONException e)
	            {
	                // If the JSON cannot be built, nothing is submitted and the screen stays in
	                // edit mode.
	                return;
	            }
	            
	            YGApplication app = (YGApplication)getApplication();
            	WSRequestFactory factory = app.getRequestFactory();
            	// The update is keyed by the application's app id; the user id shown on screen is
            	// not passed.
            	mrequestUpdateUserProfile = factory.createRequestSetUserProfile(this, app.getAppId(), profile);
	        	// If the factory returns no request, mNickname is left unchanged and edit mode
	        	// remains.
	        	if (mrequestUpdateUserProfile != null)
	        	{
	        		mrequestUpdateUserProfile.submit();
	        		// The new name is stored when the request is submitted, so the success
	        		// callback can copy it into the cached player and view mode can display it.
	        		// A failed update restores the previous name.
	        		mPreviousNickname = mNickname;
	        		mNickname = nickname;
	        		// display waiting
	        		mpbLoadingUser.setVisibility(View.VISIBLE);
	        	}
			}
			else
			{
				// update visibility
				findViewById(R.id.iv_nickname_error).setVisibility(View.VISIBLE);
				mbtnSave.setEnabled(false);
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean result = true;
		// A back key press in edit mode is consumed and asks for confirmation instead of closing
		// the screen; any other key, or back outside edit mode, takes the normal path.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& mInEdit)
		{
			confirmExitFromEditMode();
		}
		else
		{
			result = super.dispatchKeyEvent(event);
		}
		return  result;
	}

	private void confirmExitFromEditMode()
	{
		// While the dialog exists this method does nothing, so repeated back presses do not stack
		// dialogs.
		if (mdlgExit == null)
		{
			String nickname = metNickname.getText().toString();
			int length = nickname.length();
			// An unchanged name or one of invalid length leaves edit mode without asking, and the
			// typed text is dropped. As in validateNickname, spaces do not count towards the minimum.
			if (mNickname.equals(nickname) || nickname.trim().length() < 4 || length > 16)
			{
				// nickname is not changed, or nickname is not valid:
				// close "edit" mode without prompt dialog
				switchToViewMode();
			}
			else
			{
				// show confirm dialog
				mdlgExit = new Dialog(this, R.style.PopupDialog);
				
				mdlgExit.setContentView(R.layout.user_profile_exit_edit_popup);
				ImageButton btn = (ImageButton) mdlgExit.findViewById(R.id.btn_yes);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// log click save
						YGLogManager.getInstance().addLog("edit.prompt.save", "", System.currentTimeMillis());
						
						// The field is cleared before saving so a later back press can open a
						// fresh dialog.
						mdlgExit.dismiss();
						mdlgExit = null;
						saveUserProfile();
						// If saveUserProfile submitted a request it has already stored the new
						// name, so view mode shows it now, and the update callback switches to
						// view mode again when it arrives.
						switchToViewMode();
					}
				});
				btn = (ImageButton) mdlgExit.findViewById(R.id.btn_no);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// log click not save
						YGLogManager.getInstance().addLog("edit.prompt.not_save", "", System.currentTimeMillis());
						
						// restore edit view back before go to view mode
						metNickname.setText(mtvNickname.getText());
						mdlgExit.dismiss();
						mdlgExit = null;
						switchToViewMode();
					}
				});
				
				// show
				mdlgExit.show();
				
				// logging
			    YGLogManager.getInstance().addLog("exit.prompt", "", System.currentTimeMillis());
			}
		}
	}

    private void showErrorDialog(int code)
    {
        // The server error image is the default, and the connection image is used only for the
        // app's no-network status code.
        int errorMsgDrawable = R.drawable.error_msg_server;
        if(code == WSRequestDispatcher.HTTP_STATUS_APP_NO_NETWORK_ERROR)
        {
            errorMsgDrawable = R.drawable.error_msg_connection;
        }

        YGErrorDialog errorDialog = new YGErrorDialog(this);
        // The dialog cannot be cancelled with back, and its dismissal closes the whole activity.
        errorDialog.setCancelable(false);
        errorDialog.setMessageImage(errorMsgDrawable);

        errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog)
			{
                finish();
            }
        });

        errorDialog.show();
    }
    
    /* (non-Javadoc)
     * request result
     * @see com.telsatia.lib.ws.request.WSRequest.IWSRequestCallback#receivedResponse(com.telsatia.lib.ws.request.WSRequest)
     */
    @Override
    public void receivedResponse(WSRequest requestReceived)
    {
    	// Requests are matched by identity; each field is cleared after handling so a later load
    	// call can create a new request.
    	if (requestReceived == mrequestUserProfile)
    	{
    		// For the user profile this also starts the app profile request before the user field
    		// is cleared.
    		onUserProfileLoadedFromServer(requestReceived);
            mpbLoadingUser.setVisibility(View.GONE);
    		mrequestUserProfile = null;
    	}
    	else if (requestReceived == mrequestAppProfile)
    	{
    		onAppProfileLoadedFromServer(requestReceived);
            mpbLoadingApp.setVisibility(View.GONE);
    		mrequestAppProfile = null;
    	}
    	else if (requestReceived == mrequestUpdateUserProfile)
        {
    	    mpbLoadingUser.setVisibility(View.GONE);
    	    // update cached user
    	    mMe.setNickname(mNickname);
    	    YGApplication app = (YGApplication)getApplication();
    		app.getPreferences().savePlayer(mMe);
    		// restore view
    		switchToViewMode();
	        mrequestUpdateUserProfile = null;
        }
    }

    /* (non-Javadoc)
     * server error result
     * @see com.telsatia.lib.ws.request.WSRequest.IWSRequestCallback#receivedError(com.telsatia.lib.ws.request.WSRequest)
     */
    @Override
    public void receivedError(WSRequest requestReceived)
    {
    	// Only a failed user profile request shows the error dialog and so ends the activity; a
    	// failed app profile just hides its spinner.
    	if (requestReceived == mrequestUserProfile)
    	{
    		mpbLoadingUser.setVisibility(View.GONE);
    		mrequestUserProfile = null;
    		showErrorDialog(requestReceived.getResultStatusCode());
    	}
    	else if (requestReceived == mrequestAppProfile)
    	{
    		mpbLoadingApp.setVisibility(View.GONE);
    		mrequestAppProfile = null;
    	}
    	else if (requestReceived == mrequestUpdateUserProfile)
        {
    		mpbLoadingUser.setVisibility(View.GONE);
    		// Restores the name that was shown before the save, so view mode shows the old
    		// nickname again.
    		mNickname = mPreviousNickname;
    		switchToViewMode();
            mrequestUpdateUserProfile = null;
        }
    }

	@Override
	public void afterTextChanged(Editable s)
	{
		// nop
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		// nop
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Each keystroke re-runs validation, so the save button and error marker follow the
		// current text.
		validateNickname(s.toString());
	}

	private boolean validateNickname(String nickname)
	{
		boolean result = true;
		// The trimmed length is checked here, while saveUserProfile checks the untrimmed length
		// (confirmExitFromEditMode the trimmed one for the minimum). For "  ab  " this gives 2, so
		// save is disabled even though the raw length is 6.
		int length = nickname == null ? 0 : nickname.trim().length();
        if(length < 4 || length > 16)
        {
        	result = false;
            View ivError = findViewById(R.id.iv_nickname_error);
            // An invalid name shows the error marker and disables save; a valid one makes the
            // marker invisible but keeps its layout space.
            ivError.setVisibility(View.VISIBLE);
            mbtnSave.setEnabled(false);
        }
        else
        {
            View ivError = findViewById(R.id.iv_nickname_error);
            ivError.setVisibility(View.INVISIBLE);
            mbtnSave.setEnabled(true);
        }
        return result;
	}
}
