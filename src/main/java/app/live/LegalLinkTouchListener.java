/*
 * Turns taps on the registration agreement text into links. On finger-up it maps the touch point
 * to a character offset and opens the legal page for the terms or privacy range that holds it.
 * Each range is half-open, from start inclusive to end exclusive. Every event is consumed.
 */
package app.live;

import android.content.Intent;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obtaza.ailive.LegalPageActivity;
import com.obtaza.ailive.RegisterActivity;

public final class LegalLinkTouchListener implements View.OnTouchListener {
    public final RegisterActivity activity; public final int termsStart; public final int termsEnd; public final int privacyStart; public final int privacyEnd;
    public LegalLinkTouchListener(RegisterActivity activity, int termsStart, int termsEnd, int privacyStart, int privacyEnd) { this.activity = activity; this.termsStart = termsStart; this.termsEnd = termsEnd; this.privacyStart = privacyStart; this.privacyEnd = privacyEnd; }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true for DOWN and MOVE consumes them, so only the UP event chooses an action.
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
            RegisterActivity a = activity;
            TextView tv = a.agreementText;
            float x = event.getX();
            float y = event.getY();
            Layout layout = tv.getLayout();
            int proceed = -1;
            if (layout != null) {
                // View coordinates become layout coordinates by taking off padding and adding
                // scroll, and then the line at that height is looked up.
                int line = layout.getLineForVertical((int) (y - tv.getTotalPaddingTop() + tv.getScrollY()));
                float cx = (x - tv.getTotalPaddingLeft()) + tv.getScrollX();
                // A tap left or right of a line's text gives -1, so empty space after a short line
                // never hits its last character.
                proceed = (cx < layout.getLineLeft(line) || cx > layout.getLineRight(line)) ? -1 : layout.getOffsetForHorizontal(line, cx);
            }
            int offset = proceed;
            if (offset >= termsStart && offset < termsEnd) {
                String backendUrl = a.backendUrl;
                a.startActivity(new Intent(a, LegalPageActivity.class).putExtra("com.obtaza.ailive.extra.BACKEND_URL", backendUrl).putExtra("com.obtaza.ailive.extra.LEGAL_PAGE", ImmutableLists.legalPageKey(1)));
                return true;
            }
            if (offset >= privacyStart && offset < privacyEnd) {
                String backendUrl = a.backendUrl;
                a.startActivity(new Intent(a, LegalPageActivity.class).putExtra("com.obtaza.ailive.extra.BACKEND_URL", backendUrl).putExtra("com.obtaza.ailive.extra.LEGAL_PAGE", ImmutableLists.legalPageKey(2)));
                return true;
            }
            // A tap outside both ranges, or before any layout exists, falls back to an ordinary
            // click on the view.
            v.performClick();
            return true;
    }
}
