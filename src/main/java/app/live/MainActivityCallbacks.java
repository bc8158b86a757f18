/*
 * Routes bottom navigation events to MainActivity.selectTab; for a selection, its return value
 * tells the navigation bar whether to show the item as selected, while a reselection ignores it.
 */
package app.live;

import android.view.MenuItem;

import com.google.android.material.navigation.NavigationBarView;
import com.obtaza.ailive.MainActivity;

public final class MainActivityCallbacks implements NavigationBarView.OnItemSelectedListener, NavigationBarView.OnItemReselectedListener {
    public final MainActivity activity;

    public MainActivityCallbacks(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return activity.selectTab(item.getItemId());
    }

    // selectTab refreshes a tab that is already shown.
    @Override
    public void onNavigationItemReselected(MenuItem item) {
        activity.selectTab(item.getItemId());
    }
}
