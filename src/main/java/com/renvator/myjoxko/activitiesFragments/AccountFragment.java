/*
 * Shows the account screen inside MainActivity, with three buttons that open the account update,
 * history and messaging screens. Each button passes along the login held by the activity. When the
 * update screen returns, onActivityResult matches its request code, stores the returned login in
 * the activity and asks the activity to refresh the user details it displays. The activity
 * reference is set in onViewCreated, so the click handlers and the result handler only work once
 * the view exists. A helper fades a progress overlay in or out on the UI thread.
 */
package com.renvator.myjoxko.activitiesFragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renvator.apimyjoxko.apiobjects.Login;
import com.renvator.myjoxko.ActivityManager;
import com.renvator.myjoxko.Functions;
import com.renvator.myjoxko.R;
import com.renvator.myjoxko.activities.MainActivity;

/**
 * Implements View.OnClickListener with an empty onClick; each button is instead wired to its own
 * listener field in initOnClickListeners.
 */
public class AccountFragment extends Fragment implements View.OnClickListener
{
	//Activity
	private MainActivity activity;				//this is also the parent's context!
	
	//UI components
	// ** none **
	
	/**================================================================
	 * System Events
	 *================================================================*/
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		//Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_content_account, container, false);
	}
	
	
	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		// The cast assumes the host is MainActivity; any other host throws ClassCastException
		// here. It must run before the init calls because the listeners read this field on click.
		activity = (MainActivity) getActivity();
		
		initUIComponents();
		// Runs after the inflated view exists, since it looks buttons up through getView().
		initOnClickListeners();
		setDefaultUIValues();
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// With false, this fragment adds no items to the activity's options menu.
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
		// Only a request code equal to the ordinal of ACCOUNT_UPDATE is handled, and the result
		// code is not checked, so a return without data still reaches the handler and is filtered
		// there.
		if(requestCode == ActivityManager.ACTIVITY_RESULT.ACCOUNT_UPDATE.ordinal())
			onAccountUpdateActivityResult(data);
	}
	
	
	private void onAccountUpdateActivityResult(Intent data)
	{
		// When data is null or lacks the login extra, the activity's login is left as it was and
		// only a log line is written.
		if(data != null && data.hasExtra(ActivityManager.INTENT_EXTRA_COMMON_LOGIN_INFOS))
		{
			//getting the new account infos
			Login newAccountLogin = (Login) data.getSerializableExtra(ActivityManager.INTENT_EXTRA_COMMON_LOGIN_INFOS);
			//updating the login object in the parent activity
			activity.setloginInfo(newAccountLogin);
			//updating values on interface (ie: user's name next to the logo)
			activity.updateUserInfoElementsOnUI();
			
			Log.d("MyJoxko", "AccountFragment: onAccountUpdateActivityResult() executed");
		}else {
			Log.d("MyJoxko", "AccountFragment: onAccountUpdateActivityResult() NOT EXECUTED (NO DATA)");
		}
	}
	
	
	//Show a progress bar and dim whatever is in front
	private void showProgress(final boolean statusVisible)
	{
		// Posting to the UI thread lets a background thread call this, since view changes must
		// happen on the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				//hiding keyboard anyway
				Functions.hideKeyboard(activity);
				
				// Platform duration in milliseconds, used for both fading in and fading out.
				int shortAnimTime = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
				
				final View viewLoader = requireView().findViewById(R.id.layout_progress);
				
				// A GONE overlay is first made visible at alpha 0 so the fade-in starts from
				// transparent; an overlay that is already visible fades from its current alpha.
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
								// Visibility is settled only when the fade ends, so a hidden
								// overlay ends up GONE and takes no layout space.
								viewLoader.setVisibility(statusVisible ? View.VISIBLE : View.GONE);
							}
						});
			}
		});
	}
	
	
	/**================================================================
	 * OnClick
	 *================================================================*/
	
	
	private final View.OnClickListener onClick_bt_my_account_info = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Any changed login comes back through onActivityResult under the ACCOUNT_UPDATE
			// request code.
			ActivityManager.showAccountUpdateActivity(activity, activity.getloginInfo());
		}
	};
	
	
	private final View.OnClickListener onClick_bt_my_history = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			ActivityManager.showHistoryActivity(activity,activity.getloginInfo());
		}
	};
	
	
	private final View.OnClickListener onClick_bt_my_messaging = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			ActivityManager.showMessagingActivity(activity, activity.getloginInfo(), null);
		}
	};
	
	
	@Override
	public void onClick(View v) {}
	
	
	/**================================================================
	 * Methods
	 *================================================================*/
	
	
	private void initOnClickListeners()
	{
		// getView() is non-null here because this runs from onViewCreated; if the layout lacks any
		// of these ids, findViewById returns null and the call throws NullPointerException.
		getView().findViewById(R.id.bt_my_account_info).setOnClickListener(onClick_bt_my_account_info);
		getView().findViewById(R.id.bt_my_history).setOnClickListener(onClick_bt_my_history);
		getView().findViewById(R.id.bt_my_messaging).setOnClickListener(onClick_bt_my_messaging);
	}
	
	private void initUIComponents()
	{}
	
	
	private void setDefaultUIValues() {}
	
	
}
