/*
 * Stand-in for the ad SDK's banner view. There is no ad network here: the view shows a plain solid
 * banner of its size, and loadAd serves that banner at once and reports onReceiveAd.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View implements Ad
{
	private final AdSize size;
	private AdListener listener;

	public AdView(Activity activity, AdSize size, String adUnitId)
	{
		super(activity);
		this.size = size;
		setBackgroundColor(Color.rgb(255, 160, 0));
	}

	public void setAdListener(AdListener listener)
	{
		this.listener = listener;
	}

	public void loadAd(AdRequest request)
	{
		// Reports onReceiveAd at once, with no network request, unlike the SDK.
		if (listener != null)
			listener.onReceiveAd(this);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec)
	{
		float density = getResources().getDisplayMetrics().density;
		int width = size.width < 0 ? MeasureSpec.getSize(widthSpec) : (int) (size.width * density);
		setMeasuredDimension(width, (int) (size.height * density));
	}
}
