/*
 * FloatingActionButton.Behavior subclass with the Context and AttributeSet constructor that layout
 * inflation needs to create a behaviour by class name.
 */
package com.teltetro.android.subscriptions;

import android.content.Context;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

@SuppressWarnings("unused")
public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {
	Handler handler = new Handler();
	
	public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {

	}
}
