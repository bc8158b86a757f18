package app.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obtaza.ailive.MainActivity;
import com.obtaza.ailive.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import testing.AppTest;

/** A3a: the home tab's status card; S6: RuntimeStore's RUNTIME_UPDATED broadcast reaches it. */
public class LiveStatusFragmentTest extends AppTest {
    @Test
    public void statusCardShowsAndFollowsRuntimeUpdates() throws Exception {
        RuntimeStore.current = null; // a fresh process: no service ran in it yet
        register("13800003001", "secret1");
        grant("13800003001", 30, 3600);
        Intent main = signIn("13800003001", "secret1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Fragment home = activity.getSupportFragmentManager().findFragmentByTag("bottom-tab-home");
        View view = home.requireView();
        View card = view.findViewById(2131362814);
        await(() -> card.getVisibility() == View.VISIBLE);
        TextView title = card.findViewById(2131362820);
        String idle = title.getText().toString();
        assertNotEquals("", idle);

        RuntimeStore store = new RuntimeStore(activity);
        store.saveRuntime(new ChannelConfig("running", "直播助手运行中", "正在播报", true, "s-1", "", "", "", "", false), false);
        RuntimeStore.broadcastRuntimeUpdated(activity);
        await(() -> !idle.equals(title.getText().toString()));
    }
}
