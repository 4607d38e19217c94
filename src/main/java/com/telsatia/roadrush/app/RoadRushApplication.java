/*
 * Supplies the app-specific settings that YGApplication reads: raw resource ids for the default
 * config, feeds and leaderboard, one score leaderboard type with its metadata row, MainActivity as
 * both launcher and base activity, and the name, tag, id and AdMob id from string resources.
 */
package com.telsatia.roadrush.app;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.roadrush.R;
import com.telsatia.roadrush.activity.MainActivity;

public class RoadRushApplication extends YGApplication {
	
	protected String mAPP_PREFIX = "nom.roadrush";
	/**
	 * Equals the type id in the first column of the only row in mLeaderboardTypes, so change both
	 * together.
	 */
	protected int DEFAULT_LEADERBOARD_TYPE = 26;
	/**
	 * Must match the number of rows in mLeaderboardTypes, which is one.
	 */
	protected int mNumLeaderboardTypes = 1;
	// one row of metadata per leaderboard type
	protected int[][] mLeaderboardTypes =
	{
		{ 26   , R.string.leaderboard_score   , R.id.btn_type_score 		, 0		, R.id.tv_score_global_top1	, R.drawable.leaderboard_btn_score      , R.drawable.leaderboard_btn_score_selected      , R.string.leaderboard_name_score} ,	
	};
	
	@Override
	public int getDefaultAppConfigResId()
	{
		return R.raw.default_app_config;
	}

	@Override
	public int getDefaultFeedsResId()
	{
		return R.raw.default_feed;
	}
	
	@Override
	public int getDefaultLeaderboardResId()
	{
		return R.raw.default_leaderboard_score;
	}
	
	@Override
	public int getNumLeaderboardType()
	{
		return mNumLeaderboardTypes;
	}

	@Override
	public int getDefaultLeaderboardType()
	{
		return DEFAULT_LEADERBOARD_TYPE;
	}

	@Override
	public int[][] getLeaderboardTypeMetaData()
	{
		return mLeaderboardTypes;
	}
	
	@Override
	public Class<?> getLauncherActitityClass()
	{
		return MainActivity.class;
	}
	
	@Override
	protected Class<?> getBaseActitityClass()
	{
		return MainActivity.class;
	}
	
	@Override
	public String getAppName()
	{
		return getResources().getString(R.string.app_name);
	}
    
    @Override
    public String getAppTag()
    {
        return getResources().getString(R.string.app_tag);
    }

    @Override
    public int getAppId()
    {
        // Integer.parseInt throws NumberFormatException if the app_id string is not a decimal
        // integer.
        return Integer.parseInt(getResources().getString(R.string.app_id));
    }
    
    @Override
    public String getAdMobId()
    {
        return getResources().getString(R.string.admob_id);
    }
}
