package com.renvator.myjoxko.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renvator.apimyjoxko.apiobjects.Login;
import com.renvator.myjoxko.ActivityManager;
import com.renvator.myjoxko.R;

/**
 * Welcome screen shown by MainActivity after a manual login, closed by its button.
 */
public class LoginWelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_welcome);
        Login loginInfo = (Login) getIntent().getSerializableExtra(ActivityManager.INTENT_EXTRA_COMMON_LOGIN_INFOS);
        ((TextView) findViewById(R.id.tv_login_welcome_name)).setText(getString(R.string.login_welcome_name, loginInfo.getAccount().getFullname()));
        initOnClickListeners();
    }
    private void initOnClickListeners()
    {
        findViewById(R.id.bt_login_welcome_start).setOnClickListener(onClick_bt_login_welcome_start);
    }

    //region ONCLICK listeners and functions
    /**
     * ONCLICK sur le bouton de démarrage : ferme l'écran d'accueil
     */
    private final View.OnClickListener onClick_bt_login_welcome_start = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    //endregion
}
