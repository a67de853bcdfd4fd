package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * Stand-in for the Facebook SDK 3.x like button: a tap opens the liked object with
 * startActivityForResult, so that the result comes back to the activity that shows the button.
 */
public class LikeView extends Button implements View.OnClickListener {

	public enum Style {
		BUTTON
	}

	static final int REQUEST_CODE = 0xface;

	private String objectId;

	public LikeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Me gusta");
		setOnClickListener(this);
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public void setLikeViewStyle(Style style) {
	}

	@Override
	public void onClick(View view) {
		((Activity) getContext()).startActivityForResult(
				new Intent(Intent.ACTION_VIEW, Uri.parse(objectId)), REQUEST_CODE);
	}
}
