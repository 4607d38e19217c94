package com.telsatia.lib.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.response.WSResponseParser;

import java.io.InputStream;

/**
 * An ImageView that loads its image from a URL off the main thread, through the app's
 * HttpClient and thread pool. Until then, or with no URL, it shows its placeholder.
 */
public class AsyncImageView extends ImageView implements WSRequest.IWSRequestCallback {

	private static final WSResponseParser BITMAP_PARSER = new WSResponseParser() {
		public Object parseContent(InputStream in) {
			return BitmapFactory.decodeStream(in);
		}
	};

	private WSRequest mRequest;

	public AsyncImageView(Context context) {
		super(context);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void fetch(String url, YGApplication app) {
		if (url == null || url.length() == 0) {
			return;
		}
		if (mRequest != null) {
			mRequest.cancel();
		}
		mRequest = new WSRequest(this, BITMAP_PARSER, app.getHttpClient(), null, app.getThreadPool());
		mRequest.setFullUrl(url);
		mRequest.submit();
	}

	public void receivedResponse(WSRequest request) {
		if (request == mRequest) {
			mRequest = null;
			if (request.getResult() != null) {
				setImageBitmap((Bitmap) request.getResult());
			}
		}
	}

	public void receivedError(WSRequest request) {
		if (request == mRequest) {
			mRequest = null;
		}
	}
}
