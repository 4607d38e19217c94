package com.telsatia.lib.ws.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action that opens a market page in a viewer, using the URL of the first listed market.
 */
public class MarketActionObject extends ActionObject {
	
	public static final String MARKETS_KEY = "markets";
	
	public MarketActionObject(JSONObject jsonObj) {
		super(jsonObj);
	}

	public MarketActionObject(String jsonString) throws JSONException {
		super(jsonString);
	}
	
	/**
	 * Returns an array of markets. 
	 * @return the MarketArray
	 */
	public MarketArray getMarkets() {
		return new MarketArray(jsonObj.optJSONArray(MARKETS_KEY));
	}
	
	
	/**
	 * Returns the first market whose market_type matches, ignoring case, or null if none matches.
	 * marketName must not be null.
	 */
	public MarketObject getMarket(String marketName) {
		MarketArray markets = new MarketArray(jsonObj.optJSONArray(MARKETS_KEY));
		int numMarkets = markets.length();
		MarketObject market = null;
		for (int i = 0; i < numMarkets; i++) {
			market = markets.get(i);
			if (market != null) {
				if (marketName.equalsIgnoreCase(market.getMarketType())) {
					return market;
				}
			}
		}
		return null;
	}
	
	/**
	 * Uses markets[0] whatever its type, and returns null when the list is empty or that market
	 * has no URL.
	 * FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity.
	 */
	@Override
	public Intent generateIntent(Context context) {
		MarketArray markets = this.getMarkets();
		int numMarket = markets.length();
		Intent intent = null;
		if (numMarket > 0) {
			MarketObject market = markets.get(0);
			String url = market.getUrl();
			if (url != null) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		}
		return intent;
	}
	
}
