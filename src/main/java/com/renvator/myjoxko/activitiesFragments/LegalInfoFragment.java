/*
 * Shows the legal and help screen inside MainActivity with four buttons. The how-it-works and
 * customer service contact buttons open screens that receive the login held by the activity. The
 * other two buttons open a web view screen given only a title string resource and a URL taken from
 * an API getter. The activity reference is stored in onViewCreated before the listeners are
 * attached, and each listener reads it when clicked. The fragment adds no options menu, and a
 * helper fades a progress overlay on the UI thread.
 */
package com.renvator.myjoxko.activitiesFragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renvator.apimyjoxko.API;
import com.renvator.myjoxko.ActivityManager;
import com.renvator.myjoxko.Functions;
import com.renvator.myjoxko.R;
import com.renvator.myjoxko.activities.MainActivity;

/**
 * Implements View.OnClickListener with an empty onClick; each button has its own listener field
 * instead.
 */
public class LegalInfoFragment extends Fragment implements View.OnClickListener
{
	//Activity
	private MainActivity activity;				//this is also the parent's context!
	
	/**================================================================
	 * System Events
	 *================================================================*/
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		//Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_legal_info, container, false);
	}
	
	
	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		// The cast assumes the host is MainActivity and throws ClassCastException for any other
		// host.
		activity = (MainActivity) getActivity();
		
		initUIComponents();
		// Needs the created view, since it looks the buttons up through getView().
		initOnClickListeners();
		setDefaultUIValues();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This fragment contributes no menu items to the host's options menu.
		setHasOptionsMenu(false);
	}
	
	
	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	//Show a progress bar and dim whatever is in front
	private void showProgress(final boolean statusVisible)
	{
		// Posting to the UI thread keeps the view changes legal when this is called from a
		// background thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				//hiding keyboard anyway
				Functions.hideKeyboard(activity);
				
				// Platform short animation duration in milliseconds, used for both directions of
				// the fade.
				int shortAnimTime = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
				
				final View viewLoader = requireView().findViewById(R.id.layout_progress);
				
				// Starting a GONE overlay as visible at alpha 0 gives the fade-in a transparent
				// starting point.
				if(viewLoader.getVisibility() == View.GONE)
				{
					viewLoader.setAlpha(0f);
					viewLoader.setVisibility(View.VISIBLE);
				}
				
				viewLoader.animate()
						.setDuration(shortAnimTime)
						.alpha(statusVisible ? 1f : 0f)
						.setListener(new AnimatorListenerAdapter()
						{
							@Override
							public void onAnimationEnd(Animator animation)
							{
								// The final visibility is set only after the fade ends, so a
								// hidden overlay becomes GONE and no longer takes space.
								viewLoader.setVisibility(statusVisible ? View.VISIBLE : View.GONE);
							}
						});
			}
		});
	}
	
	
	/**================================================================
	 * OnClick
	 *================================================================*/
	
	
	private final View.OnClickListener onClick_bt_how_it_works = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			ActivityManager.showHowDoesItWorksActivity(activity, activity.getloginInfo());
		}
	};
	
	
	private final View.OnClickListener onClick_bt_cgv = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Unlike the login-based screens, the web view receives only a title resource and the
			// URL returned by API.getCGV_URL().
			ActivityManager.showWebViewActivity(activity, R.string.title_web_view_activity_cgv, API.getCGV_URL());
		}
	};
	
	
	private final View.OnClickListener onClick_bt_cgu_privacy = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			ActivityManager.showWebViewActivity(activity, R.string.title_web_view_activity_cgu_privacy, API.getCGUAndPrivacyPolicy_URL());
		}
	};
	
	
	private final View.OnClickListener onClick_bt_contact_customer_service = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			ActivityManager.showContactActivity(activity, activity.getloginInfo());
		}
	};
	
	
	@Override
	public void onClick(View v) {}
	
	
	/**================================================================
	 * Methods
	 *================================================================*/
	
	
	private void initOnClickListeners()
	{
		// getView() is non-null because this is called from onViewCreated; a layout lacking one of
		// these ids makes findViewById return null and this line throw.
		getView().findViewById(R.id.bt_how_it_works).setOnClickListener(onClick_bt_how_it_works);
		getView().findViewById(R.id.bt_cgv).setOnClickListener(onClick_bt_cgv);
		getView().findViewById(R.id.bt_cgu_privacy).setOnClickListener(onClick_bt_cgu_privacy);
		getView().findViewById(R.id.bt_contact_customer_service).setOnClickListener(onClick_bt_contact_customer_service);
	}
	
	private void initUIComponents()
	{}
	
	
	private void setDefaultUIValues() {}
	
	
}
