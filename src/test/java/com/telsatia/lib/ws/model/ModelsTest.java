/*
 * Builds the JSON model classes from literal JSON and checks how they read it. FeedObject
 * substitutes placeholders in its message and derives a photo url and an action. AppProfileObject
 * and NotificationObject map JSON null or missing launch data to null and convert launch data into
 * a typed action. MarketActionObject looks up markets and builds a view intent. MARKET_LAUNCH, a
 * launch object with two markets, is shared by three tests.
 */
package com.telsatia.lib.ws.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

	/**
	 * The second market is found by getMarket("GOOG") although its market_type is lowercase, and
	 * generateIntent used the first entry's url.
	 */
	private static final String MARKET_LAUNCH = "{\"activity\":\"market\",\"markets\":["
			+ "{\"market_type\":\"amzn\",\"data\":{\"url\":\"http://localhost/amzn\"}},"
			+ "{\"market_type\":\"goog\",\"data\":{\"url\":\"market://details?id=x\"}}]}";

	@Test
	public void feedMessagePlaceholdersPhotoAndAction() throws Exception {
		FeedObject feed = new FeedObject("{\"message\":\":user: scored :score: in :app:!\",\"create_time\":2,"
				+ "\"data\":{\"user\":{\"text\":\"Speedy\"},\"app\":{\"text\":\"\"},"
				+ "\"pic\":{\"pic\":\"http://localhost/p.png\",\"action\":\"LeaderBoard\"}}}");
		// :user: is replaced by the user's text; :score: has no data entry and stays as it is; the
		// app's empty text becomes "(unknown)".
		assertEquals("Speedy scored :score: in (unknown)!", feed.getMessage());
		assertEquals("http://localhost/p.png", feed.getPhotoUrl());
		assertEquals(FeedObject.ACTION_LEADERBOARD, feed.getFeedAction());
		// create_time is in seconds, so 2 gives 2000 ms.
		assertEquals(2000L, feed.getTimeCreated());

		// The action "app" gives ACTION_APP; a pic with no url gives an empty photo url, and a
		// missing message gives null.
		FeedObject appFeed = new FeedObject("{\"data\":{\"pic\":{\"action\":\"app\"}}}");
		assertEquals(FeedObject.ACTION_APP, appFeed.getFeedAction());
		assertEquals("", appFeed.getPhotoUrl());
		assertNull(appFeed.getMessage());
		assertEquals(FeedObject.ACTION_NONE, new FeedObject("{\"data\":{}}").getFeedAction());

		// Without a data object the message is returned unsubstituted, the photo url is null and
		// the action is ACTION_NONE.
		FeedObject noData = new FeedObject("{\"message\":\":user: joined\"}");
		assertEquals(":user: joined", noData.getMessage());
		assertNull(noData.getPhotoUrl());
		assertEquals(FeedObject.ACTION_NONE, noData.getFeedAction());
	}

	@Test
	public void appProfileNullsAndLaunch() throws Exception {
		AppProfileObject app = new AppProfileObject("{\"title\":\"Road Rush\",\"app_title\":\"logo.png\","
				+ "\"icon\":null,\"launch\":" + MARKET_LAUNCH + "}");
		assertEquals("Road Rush", app.getAppName());
		assertEquals("logo.png", app.getLogoUrl());
		// A JSON null for icon comes back as Java null; no package member also gives null.
		assertNull(app.getIconUrl());
		assertNull(app.getPackageName());
		ActionObject action = app.getActionData();
		assertTrue(action instanceof AppActionObject);
		assertTrue(action.toTypedActionObject() instanceof MarketActionObject);
		// A null launch gives no action data.
		assertNull(new AppProfileObject("{\"launch\":null}").getActionData());
	}

	@Test
	public void marketActionFindsMarketsAndBuildsTheIntent() throws Exception {
		MarketActionObject action = new MarketActionObject(MARKET_LAUNCH);
		assertEquals("market://details?id=x", action.getMarket("GOOG").getUrl());
		assertNull(action.getMarket("other"));

		Intent intent = action.generateIntent(RuntimeEnvironment.getApplication());
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://localhost/amzn", intent.getDataString());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// A launch object with no markets list gives no intent, and a data member that is a string
		// instead of an object gives no url.
		assertNull(new MarketActionObject("{\"activity\":\"market\"}").generateIntent(RuntimeEnvironment.getApplication()));
		assertNull(new MarketObject("{\"data\":\"none\"}").getUrl());
	}

	@Test
	public void notificationGivesTheTypedAction() throws Exception {
		NotificationObject notification = new NotificationObject(new JSONObject(
				"{\"type\":2,\"create_time\":3,\"launch\":" + MARKET_LAUNCH + "}"));
		// Type 2 maps to NOTIFICATION_TYPE_APP; the constructor accepts either a JSONObject or
		// text.
		assertEquals(NotificationObject.NOTIFICATION_TYPE_APP, notification.getType());
		assertTrue(notification.getActionData() instanceof MarketActionObject);
		// A launch with an unknown activity, or no launch at all, gives no action.
		assertNull(new NotificationObject("{\"launch\":{\"activity\":\"unknown\"}}").getActionData());
		assertNull(new NotificationObject("{}").getActionData());
	}
}
