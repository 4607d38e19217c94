package com.telsatia.lib.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.widget.AsyncImageView;
import com.telsatia.lib.ws.model.FeedObject;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Lists the app's default feeds: message, photo and age. A leaderboard feed opens the default
 * leaderboard of the app's default type; back returns to the feeds.
 */
public class FeedOverlay extends Dialog {

	public static final int LAYOUT_SCREEN = 1;
	public static final int LAYOUT_ITEM = 2;
	public static final int LAYOUT_LEADERBOARD_SCREEN = 3;

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	private YGApplication mApp;
	private int mLayoutScreen = R.layout.feed_overlay_screen;
	private int mLayoutItem = R.layout.feed_item_in_slide;
	private int mLayoutLeaderboardScreen = R.layout.leaderboard_screen;
	private boolean mShowingLeaderboard = false;

	public FeedOverlay(Context context) {
		super(context, R.style.PopupDialog);
		mApp = (YGApplication) context.getApplicationContext();
	}

	/**
	 * @param which
	 *            1 the screen, 2 a feed item, 3 the leaderboard screen.
	 */
	public void setLayoutResource(int which, int layoutId) {
		switch (which) {
		case LAYOUT_SCREEN:
			mLayoutScreen = layoutId;
			break;
		case LAYOUT_ITEM:
			mLayoutItem = layoutId;
			break;
		case LAYOUT_LEADERBOARD_SCREEN:
			mLayoutLeaderboardScreen = layoutId;
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showFeeds();
	}

	@Override
	public void onBackPressed() {
		if (mShowingLeaderboard) {
			showFeeds();
		} else {
			super.onBackPressed();
		}
	}

	private void showFeeds() {
		mShowingLeaderboard = false;
		setContentView(mLayoutScreen);
		final JSONArray feeds = (JSONArray) mApp.readRawResource(mApp.getDefaultFeedsResId());
		ListView list = (ListView) findViewById(R.id.lv_feeds);
		list.setAdapter(new FeedAdapter(feeds));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FeedObject feed = (FeedObject) parent.getItemAtPosition(position);
				if (feed.getFeedAction() == FeedObject.ACTION_LEADERBOARD) {
					showLeaderboard();
				}
			}
		});
	}

	private void showLeaderboard() {
		mShowingLeaderboard = true;
		setContentView(mLayoutLeaderboardScreen);
		JSONArray scores = (JSONArray) mApp.readRawResource(mApp.getDefaultLeaderboardResId());
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < scores.length(); i++) {
			LeaderboardScoreObject score = new LeaderboardScoreObject(scores.optJSONObject(i));
			rows.add((i + 1) + ". " + score.getNickName() + "  " + score.getScore());
		}
		((ListView) findViewById(R.id.lv_leader_board)).setAdapter(
				new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, rows));

		// Each row: type id, name string, button, 0, top-1 text view, button drawable, selected
		// drawable, name string.
		int[][] types = mApp.getLeaderboardTypeMetaData();
		for (int i = 0; i < mApp.getNumLeaderboardType(); i++) {
			int[] type = types[i];
			boolean selected = (type[0] == mApp.getDefaultLeaderboardType());
			ImageButton button = (ImageButton) findViewById(type[2]);
			button.setImageResource(selected ? type[6] : type[5]);
			button.setContentDescription(getContext().getString(type[1]));
			if (selected && rows.size() > 0) {
				((TextView) findViewById(type[4])).setText(
						getContext().getString(type[7]) + ": " + rows.get(0));
			}
		}
	}

	/**
	 * The age of a feed in the feed_time_* strings.
	 */
	private String getFeedAge(long timeCreated) {
		long age = System.currentTimeMillis() - timeCreated;
		Context context = getContext();
		if (age < MINUTE) {
			return context.getString(R.string.feed_time_just_now);
		} else if (age < HOUR) {
			return context.getString(R.string.feed_time_mins_ago, age / MINUTE);
		} else if (age < 2 * HOUR) {
			return context.getString(R.string.feed_time_hour);
		} else if (age < DAY) {
			return context.getString(R.string.feed_time_hours, age / HOUR);
		} else if (age < 2 * DAY) {
			return context.getString(R.string.feed_time_yesterday);
		}
		return context.getString(R.string.feed_time_days_ago, age / DAY);
	}

	private class FeedAdapter extends BaseAdapter {

		private JSONArray mFeeds;

		FeedAdapter(JSONArray feeds) {
			mFeeds = feeds;
		}

		public int getCount() {
			return mFeeds.length();
		}

		public Object getItem(int position) {
			return new FeedObject(mFeeds.optJSONObject(position));
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = (convertView != null) ? convertView
					: getLayoutInflater().inflate(mLayoutItem, parent, false);
			FeedObject feed = (FeedObject) getItem(position);
			((TextView) view.findViewById(R.id.tv_feed_message)).setText(feed.getMessage());
			((TextView) view.findViewById(R.id.tv_feed_time)).setText(getFeedAge(feed.getTimeCreated()));
			((AsyncImageView) view.findViewById(R.id.iv_photo)).fetch(feed.getPhotoUrl(), mApp);
			return view;
		}
	}
}
