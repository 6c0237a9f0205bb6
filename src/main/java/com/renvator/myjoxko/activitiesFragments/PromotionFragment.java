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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renvator.apimyjoxko.API;
import com.renvator.apimyjoxko.apiobjects.Promotion;
import com.renvator.apimyjoxko.apiobjects.PromotionOperator;
import com.renvator.apimyjoxko.apiobjects.ServiceProduct;
import com.renvator.myjoxko.ActivityManager;
import com.renvator.myjoxko.Functions;
import com.renvator.myjoxko.R;
import com.renvator.myjoxko.activities.MainActivity;
import com.renvator.myjoxko.utilities.MessageBox;

/**
 * Lists the active promotions fetched from the server, with a refresh menu action. Tapping one
 * opens top-up contact selection preset to that promotion's service and country. The promotions
 * array is replaced on the UI thread once a load and its photos are done, and it is null until a
 * load succeeds.
 */
public class PromotionFragment extends Fragment implements View.OnClickListener
{
	//Activity
	private MainActivity activity;				//this is also the parent's context!
	
	//Datamember
	private Promotion[] promotions;
	
	/**================================================================
	 * System Events
	 *================================================================*/
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		//Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_content_promotion, container, false);
	}
	
	
	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		activity = (MainActivity) getActivity();
		
		initUIComponents();
		initOnClickListeners();
		setDefaultUIValues();
		// Must run after activity is set, because the worker thread and the UI callbacks
		// dereference it.
		loadInterface();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the refresh action does not
		// appear.
		setHasOptionsMenu(true);
	}
	
	
	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
	{
		inflater.inflate(R.menu.menu_frag_promotion, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item)
	{
		//Handle item selection
		if(item.getItemId() == R.id.action_refresh)
			loadInterfaceData();
		// Refresh only starts a reload; the value returned is always super's, whichever item was
		// picked.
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
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if (getView() == null) return;			//the screen was left meanwhile
				//hiding keyboard anyway
				Functions.hideKeyboard(activity);
				
				int shortAnimTime = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
				
				final View viewLoader = requireView().findViewById(R.id.layout_progress);
				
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
								viewLoader.setVisibility(statusVisible ? View.VISIBLE : View.GONE);
							}
						});
			}
		});
	}
	
	
	private void showNoPromotion(boolean show) {
		// Posted to the UI thread so the worker's error path can call it directly.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				if (getView() == null) return;			//the screen was left meanwhile
				LinearLayout ll_promotionsContainer = requireView().findViewById(R.id.ll_container_promotions);
				LinearLayout ll_noPromotionContainer = requireView().findViewById(R.id.ll_container_no_promotion);
				if (show) {
					ll_promotionsContainer.setVisibility(View.GONE);
					ll_noPromotionContainer.setVisibility(View.VISIBLE);
				} else {
					ll_promotionsContainer.setVisibility(View.VISIBLE);
					ll_noPromotionContainer.setVisibility(View.GONE);
				}
			}
		});
	}
	

	/**================================================================
	 * OnClick
	 *================================================================*/
	
	
	private final View.OnClickListener onClick_promotion = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			//getting the promotion linked to the button
			int promotionId = (int) v.getTag();
			// Looks the id up in the current array. If a refresh has replaced the array and the id
			// is gone, the error box is shown instead.
			Promotion promotion = getPromotion(promotionId);
			//promotion not found
			if (promotion == null) {
				MessageBox.show(R.string.msg_box_title_error, R.string.msg_box_topup_product_not_found, activity);
				return;
			}
			
			PromotionOperator promotionOperator = promotion.getPromotionOperator();
			// Passes the operator's service id and country id, in that order.
			ActivityManager.showTopupContactSelectionActivity(activity, activity.getloginInfo(), promotionOperator.getService().getId(), promotionOperator.getCountry().getId());
		}
	};
	
	
	@Override
	public void onClick(View v) {}
	
	
	/**================================================================
	 * Methods
	 *================================================================*/
	
	private void setAvailablePromotionsOnUI() {
		// Rebuilt from scratch on every load, so repeated refreshes never duplicate rows.
		LinearLayout ll_promotionsContainer = requireView().findViewById(R.id.ll_container_promotions);
		ll_promotionsContainer.removeAllViews();										//removing all children (to recreate then)
		
		//adding an entry
		for(Promotion promotion:promotions) {
			// Inactive promotions get no row. If none are active, the container is empty and the
			// no-promotion panel is shown even though the array is non-empty.
			if(promotion.getIs_actif()) {
				
				PromotionOperator promotionOperator = promotion.getPromotionOperator();
				
				View v = getLayoutInflater().inflate(R.layout.layout_promotion, null);
				
				TextView tv_service_name = v.findViewById(R.id.tv_service_name);
				ImageView iv_operator_photo = v.findViewById(R.id.iv_operator_photo);
				TextView tv_operator_name = v.findViewById(R.id.tv_operator_name);
				TextView tv_duration = v.findViewById(R.id.tv_duration);
				TextView tv_bonus = v.findViewById(R.id.tv_bonus);
				TextView tv_message = v.findViewById(R.id.tv_message);
				Button bt_get_promotion = v.findViewById(R.id.bt_get_promotion);
				
				
				//Service
				tv_service_name.setText(promotionOperator.getService().getLocalizedName());
				if (promotion.getPromotionOperator().getService().getId() == ServiceProduct.SERVICE_ID_RECHARGE_INTERNATIONAL)					//international recharge; adding an icon on left
					tv_service_name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_international_topups, 0, 0, 0);
				else
					tv_service_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				
				//Operator
				if(promotionOperator.getLogo_photo() != null) {
					iv_operator_photo.setImageBitmap(promotionOperator.getLogo_photo());
					// Removes any color filter so the logo bitmap is shown unfiltered.
					iv_operator_photo.setColorFilter(null);
					iv_operator_photo.setVisibility(View.VISIBLE);
				}
				else
					iv_operator_photo.setVisibility(View.GONE);
				
				tv_operator_name.setText(String.format("%s", promotionOperator.getName()));
				
				//Duration
				tv_duration.setText(getString(R.string.promotion_tv_time_remaining, promotion.getRemainingTimeHumanReadable(activity)));
				
				//Bonus
				tv_bonus.setText(promotion.getBonusString(activity));
				
				//Message is not empty
				if (promotion.getDescription() != null && !promotion.getDescription().equals("")) {
					tv_message.setText(promotion.getDescription());
					tv_message.setVisibility(View.VISIBLE);
				}
				else
					tv_message.setVisibility(View.GONE);
				
				
				//button
				bt_get_promotion.setTag(promotion.getId());
				// The click handler unboxes this tag with an int cast, so it must hold the
				// promotion's int id.
				bt_get_promotion.setOnClickListener(onClick_promotion);
				
				//adding to container
				ll_promotionsContainer.addView(v);
			}
		}
		
		//if no promotion is available, we show a message to the user
		showNoPromotion(ll_promotionsContainer.getChildCount() == 0);
	}
	
	
	
	private Promotion getPromotion(int promotionId) {
		// Null before any successful load and empty when the server sends none. In both cases the
		// caller gets null and shows the not-found message.
		if (promotions == null || promotions.length == 0) return null;
		
		for (Promotion promotion : promotions) {
			if (promotion.getId() == promotionId)
				return promotion;
		}
		
		return null;
	}
	
	
	private void initOnClickListeners()
	{}
	
	private void initUIComponents()
	{}
	
	
	private void setDefaultUIValues() {}
	
	
	private void loadInterface() {
		loadInterfaceData();
	}
	
	
	private void loadInterfaceData() {
		// The loader is shown before the thread starts, so the screen is dimmed while the request
		// is in flight.
		showProgress(true);
		
		// The network call and the photo downloads run off the UI thread. Only the view rebuild is
		// posted back.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// An exception from the fetch or from any single photo download abandons the whole
				// load and goes to the error path.
				try {
					//instance of API object
					API api = new API(activity.getloginInfo());
					
					//getting promotions from server
					final Promotion[] loadedPromotions = api.getPromotions();
					
					//downloading images
					for (Promotion promotion : loadedPromotions)
						promotion.getPromotionOperator().downloadPhoto();
					
					//updating the UI
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (getView() == null) return;			//the screen was left meanwhile
							// Builds and attaches views, so it must run on the UI thread; the array
							// they are built from is replaced here, with its photos downloaded.
							promotions = loadedPromotions;
							setAvailablePromotionsOnUI();
						}
					});
					
					//hiding progress
					showProgress(false);
				}
				catch (Exception e) {
					e.printStackTrace();
					
					// Both calls post themselves to the UI thread, so they are valid from this
					// worker thread.
					showProgress(false);
					showNoPromotion(true);				//we can not get promotions, either there are none or there is an error, we show the message in both cases
					MessageBox.show(R.string.msg_box_title_error, e.getMessage(), activity);
				}
			}
		}).start();
	}
	
}
