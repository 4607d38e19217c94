/*
 * STAND-IN for the game runtime (the engine that YGAIRGameActivity hosts), which cannot be had
 * here. A plain view that stands for the running game: each tap reports a share event with a
 * message, as the game content does when the player asks to share.
 */
package com.telsatia.stub;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class GameRuntimeView extends TextView {

	public interface OnShareListener {
		public void onShare(String message);
	}

	private OnShareListener mOnShareListener;
	private int mRuns = 0;

	public GameRuntimeView(Context context) {
		super(context);
		setText("Road Rush (game runtime stand-in)\nTap to finish a run and share it");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.rgb(0x20, 0x40, 0x20));
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mRuns++;
				if (mOnShareListener != null) {
					mOnShareListener.onShare("I finished run " + mRuns + " in Road Rush!");
				}
			}
		});
	}

	public void setOnShareListener(OnShareListener listener) {
		mOnShareListener = listener;
	}
}
