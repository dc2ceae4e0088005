package com.lornefen.app.training;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.lornefen.app.training.fragments.SkillAreaMenuFragment;
import com.lornefen.app.training.model.LornefenEvent;
import com.lornefen.app.training.model.LornefenModelCache;
import com.lornefen.app.training.model.LornefenModelNew;
import com.lornefen.app.training.utils.LornefenLogger;

import de.greenrobot.event.EventBus;

/**
 * Main screen for signed-in users. It hosts the skill-area menu and the drill screens in
 * central_fragment_container, and plays the videos that those screens ask for.
 */
public class LornefenCentralActivity extends AppCompatActivity {

    private static final String TAG = "LornefenCentralActivity";

    /**
     * The sign-in or sign-up screen that started the app; it is finished once this screen opens.
     */
    private static Activity callingActivityToFinish;

    private LornefenModelNew mModel;
    private int mSectionNumber;
    private boolean mMenuShown;

    public static void setCallingActivityToFinish(Activity activity) {
        callingActivityToFinish = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_central);

        // The model starts the shop page (appStartPageRouter) with the context it was given last,
        // so it gets this activity, as the fragments give theirs.
        mModel = LornefenModelNew.getInstance(this);

        if (callingActivityToFinish != null) {
            callingActivityToFinish.finish();
            callingActivityToFinish = null;
        }

        mMenuShown = savedInstanceState != null;

        mModel.appStartPageRouter();
    }

    /**
     * Adds the skill-area menu. The menu follows a link or push into an area (every start path
     * but the shop's, which appStartPageRouter has taken) as it resumes, and the area's screen
     * needs that area's drills; this screen opens before they arrive, so the menu then waits
     * until every area's drills are counted (skillAreaDrillsProcessedSuccess).
     */
    private void showSkillAreaMenu() {
        LornefenModelCache cache = mModel.mModelCache;
        if (mMenuShown || (!cache.startPathMain.isEmpty()
                && cache.instructionalVideoCountBySkillArea.size() < cache.skillareas.size())) {
            return;
        }
        mMenuShown = true;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.central_fragment_container, SkillAreaMenuFragment.newInstance(1), "SkillAreaMenu")
                .commit();
    }

    public void onSectionAttached(int number) {
        mSectionNumber = number;
    }

    public void setCustomActionBarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Shows the up arrow; up, like back, returns to the previous screen in the fragment stack.
     */
    public void setCustomActionBarIconAndBackPressedAction() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The drill screens fill currentSegment and currentVideo before they post PlayVideo.
     */
    public void onEvent(LornefenEvent event) {
        if (event.eventName.equalsIgnoreCase("PlayVideo")) {
            LornefenLogger.log(TAG, "PlayVideo: " + mModel.mModelCache.currentVideo);
            mModel.setWatch(mModel.mModelCache.currentSegment);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(mModel.mModelCache.currentVideo), "video/*");
            startActivity(intent);
        } else if (event.eventName.equalsIgnoreCase("skillAreaDrillsProcessedSuccess")) {
            showSkillAreaMenu();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        showSkillAreaMenu();
    }

    @Override
    protected void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }
}
