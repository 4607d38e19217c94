/*
 * Gates Facebook posts on how the player is registered. A player registered through Facebook posts
 * at once. Otherwise the event is stored in meventFBPost and the "nuf_fb" user flow is opened.
 * When that flow returns a result, the stored event is posted and cleared, whatever the result
 * code.
 */
package com.telsatia.roadrush.activity;

import android.content.Intent;

import com.telsatia.lib.app.YGAIRGameActivity;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.app.YGBaseActivity;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.roadrush.R;

public class GameActivity extends YGAIRGameActivity {

	{ mLoadingScreenBG = R.layout.splash_screen; }
	
	// Facebook post held back until the user flow returns
    ContentsStatusEvent	meventFBPost = null;
	@Override
	protected void setLayoutResourceIds() {
		mID_LAYOUT_FEED_SCREEN=R.layout.feed_overlay_screen;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    switch(requestCode) {
	    case YGBaseActivity.REQUEST_CODE_USER_FLOW:
	    	// user flow finished: post the held-back event
	    	if(meventFBPost != null) {
	    		super.onPostOnFacebook(meventFBPost);
	    		// Cleared so that a later user-flow result cannot post the same event twice.
	    		meventFBPost = null;
	    	}
	    	break;
        default:
            break;
	    }
	}
	
	@Override
	protected void onPostOnFacebook(ContentsStatusEvent event) {
		// register check.
		int playerReg = ((YGApplication)getApplication()).isRegisteredPlayer();
		switch(playerReg)  {
		case Player.REGISTERED_FACEBOOK:
			super.onPostOnFacebook(event);
			break;
			
			default:
				// Stored before the flow opens so that onActivityResult can find it.
				meventFBPost = event;
				YGBaseActivity base = ((YGApplication)getApplication()).getBaseActivity();
				if(base != null) {
					base.openUserFlow(this, "nuf_fb");
				} else {
					// With no base activity to open the flow, the post goes straight through.
					super.onPostOnFacebook(event);
				}
				break;
		}
	}
}
