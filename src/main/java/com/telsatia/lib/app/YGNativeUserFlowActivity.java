package com.telsatia.lib.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.telsatia.lib.R;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.ws.request.WSRequest;

import org.json.JSONObject;

/**
 * Registration: asks a nickname of 4 to 16 characters and registers the player through the
 * server, plainly (Join) or with Facebook. The saved player keeps the new state; back leaves it
 * unchanged.
 */
public class YGNativeUserFlowActivity extends Activity implements WSRequest.IWSRequestCallback {

	private EditText metNickname;
	private WSRequest mrequestRegister;
	private int mRegistrationState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nickname_prompt);

		metNickname = (EditText) findViewById(R.id.et_nickname);
		findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				register(Player.REGISTERED);
			}
		});
		findViewById(R.id.btn_login_facebook).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				register(Player.REGISTERED_FACEBOOK);
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (mrequestRegister != null) {
			mrequestRegister.cancel();
		}
		super.onDestroy();
	}

	private void register(int registrationState) {
		String nickname = metNickname.getText().toString().trim();
		View ivError = findViewById(R.id.iv_nickname_error);
		if (nickname.length() < 4 || nickname.length() > 16) {
			ivError.setVisibility(View.VISIBLE);
		} else if (mrequestRegister == null) {
			ivError.setVisibility(View.INVISIBLE);
			mRegistrationState = registrationState;
			mrequestRegister = ((YGApplication) getApplication()).getRequestFactory()
					.createRequestRegisterPlayer(this, nickname,
							registrationState == Player.REGISTERED_FACEBOOK);
			mrequestRegister.submit();
		}
	}

	public void receivedResponse(WSRequest request) {
		if (request == mrequestRegister) {
			mrequestRegister = null;
			JSONObject obj = (JSONObject) request.getResult();
			if (obj != null) {
				YGApplication app = (YGApplication) getApplication();
				Player me = app.getPlayer();
				me.setYoinkId(obj.optInt("yid"));
				me.setNickname(obj.optString("display_name"));
				me.setRegistrationState(mRegistrationState);
				app.getPreferences().savePlayer(me);
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	/**
	 * A failed registration leaves the screen open for another try.
	 */
	public void receivedError(WSRequest request) {
		if (request == mrequestRegister) {
			mrequestRegister = null;
		}
	}
}
