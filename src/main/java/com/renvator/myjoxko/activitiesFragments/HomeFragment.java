/*
 * Shows the home screen inside MainActivity with two actions. One opens top-up contact selection
 * for the international recharge service with no country preset; the other asks the activity to
 * switch to its share view. The activity reference is taken in onViewCreated before the listeners
 * are attached, and both listeners read it when clicked. The fragment adds no options menu and
 * hands activity results straight to the base class. A helper fades a progress overlay in or out
 * on the UI thread.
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

import com.renvator.apimyjoxko.apiobjects.ServiceProduct;
import com.renvator.myjoxko.ActivityManager;
import com.renvator.myjoxko.Functions;
import com.renvator.myjoxko.R;
import com.renvator.myjoxko.activities.MainActivity;

public class HomeFragment extends Fragment implements View.OnClickListener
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
		return inflater.inflate(R.layout.fragment_content_home, container, false);
	}
	
	
	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		// The cast requires MainActivity as host and fails with ClassCastException otherwise. It
		// is set before the listeners are attached because both of them call into it.
		activity = (MainActivity) getActivity();
		
		initUIComponents();
		// Must follow super.onViewCreated so that requireView() returns the inflated layout.
		initOnClickListeners();
		setDefaultUIValues();
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// No options menu items come from this fragment.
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
		// Marshals the work onto the UI thread so that it can be called from a worker thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				//hiding keyboard anyway
				Functions.hideKeyboard(activity);
				
				int shortAnimTime = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
				
				final View viewLoader = requireView().findViewById(R.id.layout_progress);
				
				// Showing a GONE overlay at alpha 0 first makes the fade-in start from transparent
				// rather than popping in at full opacity.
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
								// Setting GONE only after the fade-out ends keeps the overlay
								// visible while it fades, then removes it from layout.
								viewLoader.setVisibility(statusVisible ? View.VISIBLE : View.GONE);
							}
						});
			}
		});
	}
	
	
	/**================================================================
	 * OnClick
	 *================================================================*/
	
	private final View.OnClickListener onClick_bt_recharge_international = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Same argument order as PromotionFragment, which passes a service id and then a
			// country id. Here the country is -1, none.
			ActivityManager.showTopupContactSelectionActivity(activity, activity.getloginInfo(), ServiceProduct.SERVICE_ID_RECHARGE_INTERNATIONAL, -1);
		}
	};
	
	
	private final View.OnClickListener onClick_bt_share_app = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Swaps the view inside the same activity instead of starting a new one.
			activity.showFragmentView(MainActivity.MENU.SHARE);
		}
	};
	
	
	@Override
	public void onClick(View v) {}
	
	
	/**================================================================
	 * Methods
	 *================================================================*/
	
	
	private void initOnClickListeners()
	{
		// requireView() throws IllegalStateException when there is no view; a missing id gives
		// null and a NullPointerException.
		requireView().findViewById(R.id.bt_recharge_international).setOnClickListener(onClick_bt_recharge_international);
		requireView().findViewById(R.id.bt_share_app).setOnClickListener(onClick_bt_share_app);
	}
	
	private void initUIComponents()
	{}
	
	
	private void setDefaultUIValues() {}
	
	
}
