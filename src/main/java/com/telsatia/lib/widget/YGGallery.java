package com.telsatia.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.telsatia.lib.R;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.ws.model.AppProfileArray;
import com.telsatia.lib.ws.model.AppProfileObject;

/**
 * The main menu's gallery of apps, each shown by its icon. It is endless: a wrap slot at each end
 * shows the item of the other end, so the list of n apps takes n + 2 positions and the real
 * items start at getEndlessOffset().
 */
@SuppressWarnings("deprecation")
public class YGGallery extends Gallery {

	public interface OnLoadedListener {
		public void onDataLoaded();
	}

	private OnLoadedListener mOnLoadedListener;

	public YGGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnLoadedListener(OnLoadedListener listener) {
		mOnLoadedListener = listener;
	}

	public boolean isEndless() {
		return true;
	}

	public int getEndlessOffset() {
		return isEndless() ? 1 : 0;
	}

	/**
	 * Shows the apps from the first one on and reports that the data is loaded.
	 */
	public void setGalleryData(AppProfileArray data) {
		GalleryAdapter adapter = new GalleryAdapter(data);
		setAdapter(adapter);
		setSelection(getEndlessOffset());
		adapter.setCurrentPosition(getEndlessOffset());
		if (mOnLoadedListener != null) {
			mOnLoadedListener.onDataLoaded();
		}
	}

	/**
	 * Gives the indicator a dot for each app and marks the selected one.
	 */
	public void setIndicator(YGGalleryIndicator indicator) {
		indicator.setViewNumber(getAdapter().getCount() - 2 * getEndlessOffset());
		indicator.setSelection(getSelectedItemPosition() - getEndlessOffset());
	}

	/**
	 * Stops the gallery's callbacks once its screen is gone.
	 */
	public void cleanUp() {
		mOnLoadedListener = null;
		setOnItemSelectedListener(null);
	}

	public class GalleryAdapter extends BaseAdapter {

		private AppProfileArray mData;
		private int mCurrentPosition;

		public GalleryAdapter(AppProfileArray data) {
			mData = data;
		}

		public int getCount() {
			int length = mData.length();
			return (length == 0) ? 0 : length + 2 * getEndlessOffset();
		}

		/**
		 * The app at a gallery position; a wrap slot gives the app of the other end.
		 */
		public Object getItem(int position) {
			int length = mData.length();
			return mData.get((position - getEndlessOffset() + length) % length);
		}

		public long getItemId(int position) {
			return position;
		}

		public void setCurrentPosition(int position) {
			mCurrentPosition = position;
		}

		public Object getCurrentItem() {
			return getItem(mCurrentPosition);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = (convertView != null) ? convertView : LayoutInflater.from(getContext())
					.inflate(R.layout.main_menu_gallery_item, parent, false);
			String iconUrl = ((AppProfileObject) getItem(position)).getIconUrl();
			((AsyncImageView) view.findViewById(R.id.iv_app_icon)).fetch(iconUrl,
					(YGApplication) getContext().getApplicationContext());
			return view;
		}
	}
}
