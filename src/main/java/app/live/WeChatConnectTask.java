/*
 * Runnable for the connect screen, chosen by action code. Code 0 clears requestInFlight, code 1
 * clears scanRunnable and shows the scan state, and any other code runs one login-page retry step.
 */
package app.live;

import android.webkit.WebView;
import android.widget.TextView;

import com.obtaza.ailive.WeChatChannelsConnectActivity;

public final class WeChatConnectTask implements Runnable {
   public final int action;
   public final WeChatChannelsConnectActivity activity;

   public WeChatConnectTask(WeChatChannelsConnectActivity activity, int i) {
      this.action = i;
      this.activity = activity;
   }

   @Override
   public final void run() {
      switch (this.action) {
         case 0:
            this.activity.requestInFlight = false;
            break;
         case 1: {
            WeChatChannelsConnectActivity host = this.activity;
            host.scanRunnable = null;
            host.showScanState(true);
            break;
         }
         default: {
            WeChatChannelsConnectActivity host = this.activity;
            host.retryRunnable = null;
            // A retry step acts only while there is no image, no login result and a web session.
            // Once attemptCount is reset to 0, three runs reload the page and call scheduleRetry
            // (0→1, 1→2, 2→3); the fourth run finds 3 and shows the failure texts instead.
            if (host.imageBytes == null && host.loginCallback == null && host.webSession != null) {
               WebHost session = host.webSession;
               if (host.attemptCount >= 3) {
                  host.showScanState(true);
                  ((TextView)host.findViewById(2131364169)).setText(2131888405);
                  host.statusText.setText(2131888404);
               } else {
                  host.attemptCount++;
                  if (!session.destroyed) {
                     WebView webView = session.webView;
                     if (webView != null) {
                        webView.loadUrl("https://channels.weixin.qq.com/login.html");
                     }
                  }
                  host.scheduleRetry();
               }
            }
         }
      }
   }
}
