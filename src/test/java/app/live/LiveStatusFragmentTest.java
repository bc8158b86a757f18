package app.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obtaza.ailive.LiveServiceTest;
import com.obtaza.ailive.MainActivity;
import com.obtaza.ailive.R;

import org.junit.Test;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The home tab's status card, which keeps its title while live and shows the live time below it;
 * RuntimeStore's RUNTIME_UPDATED broadcast reaches it.
 */
public class LiveStatusFragmentTest extends LiveServiceTest {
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
        TextView presets = view.findViewById(R.id.status_synthetic_voice_text);
        await(() -> activity.getString(R.string.status_synthetic_voice_count, 5).equals(presets.getText().toString()));

        RuntimeStore store = new RuntimeStore(activity);
        store.saveRuntime(new ChannelConfig("running", "直播助手运行中", "正在播报", true, "s-1", "", "", "", "", false), false);
        RuntimeStore.broadcastRuntimeUpdated(activity);
        await(() -> !idle.equals(title.getText().toString()));
    }

    @Test
    public void liveCardKeepsItsTitleAndShowsTheLiveTimeBelow() throws Exception {
        startLive(liveSession(3600));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                        .putExtra("com.obtaza.ailive.extra.BACKEND_URL", url())).setup().get();
        View card = activity.getSupportFragmentManager().findFragmentByTag("bottom-tab-home").requireView()
                .findViewById(R.id.status_card);
        TextView extra = card.findViewById(R.id.status_card_extra);
        await(() -> card.getVisibility() == View.VISIBLE);
        ShadowLooper.idleMainLooper(65, TimeUnit.SECONDS);
        await(() -> extra.getVisibility() == View.VISIBLE && extra.getText().length() > 0);
        assertEquals(activity.getString(R.string.status_card_live_title),
                ((TextView) card.findViewById(R.id.status_card_title)).getText().toString());
    }
}
