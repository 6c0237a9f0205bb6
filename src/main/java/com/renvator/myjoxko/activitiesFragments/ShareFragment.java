/*
 * Runs a share screen with three buttons and no network or background work. Two buttons open fixed
 * web addresses through ACTION_VIEW intents, so whichever installed app handles the link shows the
 * page. The third builds a plain-text share message from string resources and sends it through the
 * system chooser. Listeners are attached in onViewCreated once the layout exists, after the host
 * activity is stored. The class also keeps a showProgress helper that fades the progress layout in
 * or out on the UI thread.
 */
package com.renvator.myjoxko.activitiesFragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.net.Uri;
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

import com.renvator.myjoxko.Functions;
import com.renvator.myjoxko.R;
import com.renvator.myjoxko.activities.MainActivity;

public class ShareFragment extends Fragment implements View.OnClickListener {

    /**
     * Assigned in onViewCreated from the host; showProgress reads it for UI-thread posting and
     * resources.
     */
    private MainActivity activity;

//Constructor
    // -----------------------------------------------------------------------------------

    public ShareFragment(){}


//Methods
    // -----------------------------------------------------------------------------------

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Assumes the host is a MainActivity; the cast throws otherwise.
        this.activity = (MainActivity)getActivity();
        initUIComponents();
        initOnClickListeners();
        setDefaultUIValues();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_content_share, container, false);
    }

    private void initOnClickListeners() {
        // Each button gets its own listener field; the interface onClick at the bottom is not
        // attached to any view here.
        requireView().findViewById(R.id.bt_follow_facebook).setOnClickListener(this.onClick_bt_follow_facebook);
        requireView().findViewById(R.id.bt_follow_instagram).setOnClickListener(this.onClick_bt_follow_instagram);
        requireView().findViewById(R.id.bt_share_app).setOnClickListener(this.onClick_bt_share_app);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No menu is contributed, so the menu callbacks below are not invoked for this fragment.
        this.setHasOptionsMenu(false);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows or hides the progress UI.
     * @param show whether to show the progress UI, or interface
     */
    private void showProgress(final boolean show) {
        // Posted to the UI thread; a hidden loader is first set visible at alpha 0 so it fades in,
        // and it ends GONE when hidden.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Functions.hideKeyboard(activity);
                int shortAnimTime = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
                final View loaderView = requireView().findViewById(R.id.layout_progress);
                if (loaderView.getVisibility() == View.GONE) {
                    loaderView.setAlpha(0f);
                    loaderView.setVisibility(View.VISIBLE);
                }
                loaderView.animate().setDuration(shortAnimTime).alpha(show ? 1f : 0f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                loaderView.setVisibility(show ? View.VISIBLE : View.GONE);
                            }
                        });
            }
        });
    }

    private void initUIComponents() {

    }

    private void setDefaultUIValues() {
    }


//Click actions listeners
    // -----------------------------------------------------------------------------------

    // Opens the Facebook page in a browser
    private final View.OnClickListener onClick_bt_follow_facebook = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The address is handed to the system, which opens it in any app registered to view
            // it.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage"));
            startActivity(browserIntent);
        }
    };

    // Opens the Instagram page in a browser
    private final View.OnClickListener onClick_bt_follow_instagram = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/examplepage"));
            startActivity(browserIntent);
        }
    };

    // Share app with friends in messagerie
    private final View.OnClickListener onClick_bt_share_app = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The app name titles the chooser dialog; only the resource text becomes the shared
            // message.
            String title = getString(R.string.app_name);
            String text = getString(R.string.share_frag_share_app_msg);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // The plain-text type limits the chooser to apps that accept text.
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            // The chooser is shown on every tap, even when the user has a default app for this
            // kind of share.
            startActivity(Intent.createChooser(shareIntent,title));
        }
    };

    @Override
    public void onClick(View v) {

    }
}
