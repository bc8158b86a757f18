package app.live;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A welcome prompt's field stops at its limit in code points, never splitting an emoji. */
@RunWith(RobolectricTestRunner.class)
public class MaxCodePointsFilterTest {
    private EditText field(int max) {
        EditText text = new EditText(RuntimeEnvironment.getApplication());
        text.setFilters(new InputFilter[] {new MaxCodePointsFilter(max)});
        return text;
    }

    @Test
    public void typingStopsAtTheLimitAndCountsASurrogatePairOnce() {
        EditText text = field(3);
        text.setText("欢迎😀来到直播间");
        assertEquals("欢迎😀", text.getText().toString());
        text.getText().append("!");
        assertEquals("欢迎😀", text.getText().toString());
    }

    @Test
    public void replacingASelectionLeavesRoomForItsLength() {
        EditText text = field(4);
        text.setText("你好朋友");
        text.getText().replace(2, 4, "😀😀😀");
        assertEquals("你好😀😀", text.getText().toString());
    }
}
