/*
 * Base fragment that turns visibility hints into onVisible and onHidden calls. When handleBackKey
 * is true, it routes back-key presses on its root view to onBackKey. Subclasses override these
 * empty hooks and must supply their own view, since the inherited onCreateView returns null.
 */
package com.cyleto.ry.base;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyleto.ry.R;

public abstract class BaseFragment extends Fragment {
	protected final String tag = "TAG";
	/**
	 * Static, so every fragment instance shares it; it holds whatever the most recent onCreate
	 * stored.
	 */
	protected static Resources resources;
	protected boolean handleBackKey = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	protected void onVisible(){};

	protected void onBackKey(){};

	protected void onHidden(){};

	protected void startActivityWithAnim(Intent intent){
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.activity_anim_in, R.anim.activity_anim_in);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Each hint change calls exactly one of the two hooks, including hints set before the view
		// exists.
		if(getUserVisibleHint())
			onVisible();
		else
			onHidden();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resources = getResources();
	}

	@Override
	public void onResume() {
		super.onResume();
		// handleBackKey must be set before onResume. The root view takes focus so that it receives
		// key events, which means getView must not be null here.
		if(handleBackKey){
			getView().setFocusableInTouchMode(true);
			getView().requestFocus();
			getView().setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only ACTION_DOWN triggers onBackKey, so one press calls it once; the
					// matching up event returns false.
					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
						onBackKey();
						return true;
					}
					return false;
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
