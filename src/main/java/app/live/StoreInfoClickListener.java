/*
 * Click handler for StoreInfoActivity: action 0 closes the screen, 1 reloads unless a request is
 * in flight (then BusyNotice shows), 2 calls selectOption(true), and any other value
 * selectOption(false).
 */
package app.live;

import android.view.View;

import com.obtaza.ailive.StoreInfoActivity;

public final class StoreInfoClickListener implements View.OnClickListener {
	public final int action;
	public final StoreInfoActivity activity;


	public StoreInfoClickListener(StoreInfoActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		switch (action) {
			case 0:
				activity.finish();
				return;
			case 1:
				if (activity.requestInFlight) {
					BusyNotice.show(activity);
				} else {
					activity.manualRefresh = true;
					activity.render(LoadState.loading());
					activity.reload();
				}
				return;
			case 2:
				activity.selectOption(true);
				return;
			default:
				activity.selectOption(false);
		}
	}


}
