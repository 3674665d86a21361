/*
 * Serves as a base for fragments hosted by a BaseActivity. commonInit caches the host and then
 * runs the subclass's initView. Lookups go through mRootView, which subclasses must set first. The
 * image and text helpers accept either a view id or a view and forward to the activity.
 */
package com.branofen.android.fragments;

import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.branofen.android.activities.BaseActivity;

abstract public class BaseFragment extends Fragment {
	public BaseActivity		mContext = null;
	View					mRootView = null;

	public void commonInit() {
		// Throws ClassCastException if the host is not a BaseActivity; mContext stays null until
		// this runs.
		mContext = (BaseActivity) getActivity();
		initView();
	}

	public abstract void	initView();

    public <T extends View> T findViewById(int resId)
    {
        return mRootView.findViewById(resId);
    }

	public void showImage(Object imgUrl, Object imgView, boolean bProgress) {
		ImageView targetView = null;
		if(imgView instanceof Integer) {
			targetView = (ImageView) findViewById((int)imgView);
		}
		else {
			targetView = (ImageView)imgView;
		}
		mContext.showImage(imgUrl, targetView, bProgress);
	}

	public void setTextOnView(Object objContainerView, Object objText)
	{
		// A null text or container returns quietly and nothing is set.
		if(objText == null || objContainerView == null) return;
		View containerView = null;
		if(objContainerView instanceof Integer) {
			containerView = findViewById((int) objContainerView);
		}
		else {
			containerView = (View) objContainerView;
		}

		mContext.setTextOnView(containerView, objText);
	}
}
