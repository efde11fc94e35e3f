/*
 * Hosts one fragment in fragmentContainerView and picks that fragment from the launch intent. A
 * launch_item of "1", "4" or "105" gets a PreLoginCheckFragment built from the url extra.
 * Otherwise it gets a RestorePermissionFragment while AppConfig.RestoreState.doingRestoreLogin is
 * set, or else a PermissionForUseFragment, and both of these receive the intent's flags and
 * extras. The current fragment is saved under "saveFragment" when state is saved, and onCreate
 * puts it back on re-creation instead of reading the intent. Text set through setAccessibilityText
 * is added to the activity's accessibility events.
 */
package com.valneria.mobile_phone.lamembers.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.valneria.mobile_phone.lamembers.R;
import com.valneria.mobile_phone.lamembers.base.BaseActivity;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.dialog.PermissionForUseFragment;
import com.valneria.mobile_phone.lamembers.dialog.PreLoginCheckFragment;
import com.valneria.mobile_phone.lamembers.dialog.RestorePermissionFragment;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.FirebaseHelper;

public class FragmentBackgroundActivity extends BaseActivity {

    /**
     * Static, so it is shared by all instances and survives re-creation of the activity; it holds
     * a single space until setAccessibilityText replaces it.
     */
    private static String accessibilityText = " ";

    public static void setAccessibilityText(String str) {
        accessibilityText = str;
    }

    /**
     * アクセシビリティ発生
     * @return 常にtrue
     */
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        Logger.logInfo("dispatchPopulateAccessibilityEvent execution");
        // Window-state-change events get no text from this activity, and every other event type
        // gets accessibilityText appended. super is not called, so this is the only text the
        // activity adds.
        if (AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED != event.getEventType()) {
            event.getText().add(accessibilityText);
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logInfo("onCreate execution");
        super.onCreate(savedInstanceState);

        FirebaseHelper firebaseHelper = new FirebaseHelper();
        boolean ignoreIndexingIssueError = true;
        firebaseHelper.init(this, ignoreIndexingIssueError);

        setContentView(R.layout.activity_fragment_background);

        // On re-creation the fragment saved in onSaveInstanceState is reattached and the method
        // returns, so the intent is not read again and no second fragment is created.
        if (savedInstanceState != null) {
            Fragment fragment = getSupportFragmentManager().getFragment(savedInstanceState, "saveFragment");
            if (fragment != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragmentContainerView, fragment);
                transaction.commit();
                return;
            }
        }
        Intent intent = getIntent();
        // Captured here so the permission fragments receive the same flags and extras the
        // launching intent carried.
        int newIntentFlags = intent.getFlags();
        Bundle extras = intent.getExtras();

        String launchItem = intent.getStringExtra("launch_item");
        // The constant comes first in equals, so a missing launch_item (null) simply falls through
        // to the else branch.
        if ("1".equals(launchItem) || "4".equals(launchItem) || "105".equals(launchItem)) {
            String url = intent.getStringExtra("url");
            Fragment preLoginCheck = PreLoginCheckFragment.newInstance(url,launchItem);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainerView, preLoginCheck);
            transaction.commit();
        } else {
            // doingRestoreLogin is static state in AppConfig; MainActivity also checks it,
            // together with the stored restore login status, before routing here.
            if (AppConfig.RestoreState.doingRestoreLogin) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragmentContainerView, RestorePermissionFragment.newInstance(newIntentFlags, extras));
                transaction.commit();
            } else {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragmentContainerView, PermissionForUseFragment.newInstance(newIntentFlags, extras));
                transaction.commit();
            }
        }
    }

    /**
     * 画面回転時処理
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.logInfo("onSaveInstanceState execution");
        super.onSaveInstanceState(outState);

        // Only the fragment currently in the container is saved; if none is attached, nothing is
        // stored and onCreate falls back to the intent.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainerView);
        if (fragment != null) {
            getSupportFragmentManager().putFragment(outState, "saveFragment", fragment);
        }
    }
}
