package com.callerio.exolyricswallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content and the title, offers every navigation entry in the
 * options menu, and gates the ads through the screen's policy.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Extra that names the page an Html screen opens. */
    static final String EXTRA_NAVIGATION_PAGE = "com.callerio.exolyricswallpaper.NAVIGATION_PAGE";

    private static final int NAVIGATION_GROUP = 100;

    /** Answers whether a feature such as ads is on under the given policy. */
    public static class PolicyChecker {

        public PolicyChecker() {
        }

        boolean isEnabled(Context context, String policy) {
            return !"none".equals(policy);
        }
    }

    boolean transitionsEnabled = false;
    boolean setupComplete = false;

    protected abstract boolean isHomeActivity();

    public abstract String[] getActivityClasses();

    protected abstract String getActivityTitle();

    protected abstract boolean isAdEnabled();

    protected abstract void setContentLayout();

    public void loadAds() {
    }

    void setActivityTitle(int resId) {
        setTitle(resId);
    }

    /** -1 for either colour means it is not set. */
    protected void onColorsChanged(int backgroundColor, int foregroundColor) {
    }

    protected void onItemPositionChanged(int position) {
    }

    boolean isSetupPending(Activity activity) {
        return false;
    }

    void loadContent() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        setTitle(getActivityTitle());
        if (isAdEnabled()) {
            loadAds();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return createOptionsMenu(getMenuInflater(), menu);
    }

    /** Adds one item for each navigation entry, labelled with its "_activity_title" string. */
    boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        String[] classes = getActivityClasses();
        for (int i = 0; i < classes.length; i++) {
            int label = getResources().getIdentifier(classes[i] + "_activity_title", "string", getPackageName());
            menu.add(NAVIGATION_GROUP, i, Menu.CATEGORY_SECONDARY + i, label);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == NAVIGATION_GROUP) {
            openScreen(this, getActivityClasses()[item.getItemId()], null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the navigation entry of the given class name: an activity is started, with the page
     * for an Html screen; any other entry is created and its runIntent(Context) called. Returns
     * false when there is no such entry.
     */
    static boolean openScreen(Context context, String name, String page) {
        try {
            Class<?> entry = Class.forName(AndromoActivity.class.getPackage().getName() + "." + name);
            if (Activity.class.isAssignableFrom(entry)) {
                Intent intent = new Intent(context, entry);
                if (page != null && page.length() > 0) {
                    intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
                }
                context.startActivity(intent);
            } else {
                entry.getMethod("runIntent", Context.class).invoke(entry.newInstance(), context);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
