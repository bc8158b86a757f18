/*
 * Dispatches the connect screen's clicks by an action code fixed at construction; each case works
 * on shared fields of the host activity. The codes close the screen, open a bottom sheet that
 * starts the QR upload with a 20-second timeout, restart scanning, return the logged-in account as
 * the result, fully reset the web session, or copy the placeholder text. The sheet's own button
 * reuses this class with code 5, which reaches the copy branch.
 */
package app.live;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtaza.ailive.WeChatChannelsConnectActivity;
import app.sheet.TaskRunnable;

public final class ConnectClickListener implements View.OnClickListener {
   public final int action;
   public final WeChatChannelsConnectActivity activity;

   public ConnectClickListener(WeChatChannelsConnectActivity activity, int i) {
      this.action = i;
      this.activity = activity;
   }

   @Override
   public final void onClick(View v) {
      int i = this.action;
      WeChatChannelsConnectActivity host = this.activity;
      switch (i) {
         case 0: {
            int flags = WeChatChannelsConnectActivity.defaultFlags;
            host.finish();
            return;
         }
         case 1: {
            Handler uiHandler = host.mainHandler;
            int flags = WeChatChannelsConnectActivity.defaultFlags;
            LayoutInflater inflater = LayoutInflater.from(host);
            View sheetView = inflater.inflate(2131558494, null, false);
            host.dialogTitle = sheetView.findViewById(2131364190);
            host.dialogTitle.setText(host.placeholderText);
            ((TextView)sheetView.findViewById(2131364187))
               .setText(SpanHighlighter.recolorBoldSpans(host.getText(2131888433), host.getColor(2131100591)));
            sheetView.findViewById(2131364185).setOnClickListener(new ConnectClickListener(host, 5));
            CancelableDialog sheet = ViewUtils.createBottomSheet(host, sheetView);
            sheet.setCancelable(true);
            sheet.setOnDismissListener(new ConnectDismissListener(host, 1));
            host.progressDialog = sheet;
            sheet.show();
            // Any earlier timeout is removed before the new one is posted, so only one is pending.
            // It fires 20000 ms after the sheet opens.
            if (host.timeoutRunnable != null) {
               uiHandler.removeCallbacks(host.timeoutRunnable);
               host.timeoutRunnable = null;
            }

            DelayedTask timeoutTask = new DelayedTask(3, host);
            host.timeoutRunnable = timeoutTask;
            uiHandler.postDelayed(timeoutTask, 20000L);
            host.uploadQrImage();
            return;
         }
         case 2: {
            int flags = WeChatChannelsConnectActivity.defaultFlags;
            host.cancelScan();
            host.loginCallback = null;
            host.showScanState(false);
            host.imageBytes = null;
            host.qrImage.setImageDrawable(null);
            WebHost session = host.webSession;
            // The login page is reloaded only on a session that is not destroyed and has a
            // WebView. In either case the attempt counter restarts at 0 before scheduleRetry.
            if (session != null && !session.destroyed) {
               WebView webView = session.webView;
               if (webView != null) {
                  webView.loadUrl("https://channels.weixin.qq.com/login.html");
               }
            }

            host.attemptCount = 0;
            host.scheduleRetry();
            return;
         }
         case 3:
            // The result is returned only when a login callback exists and the view checked here
            // is enabled; otherwise the click does nothing. -1 is Activity.RESULT_OK.
            if (host.loginCallback != null && host.findViewById(2131364155).isEnabled()) {
               Intent intent = (new Intent())
                  .putExtra("result_finder_username", host.loginCallback.accountId)
                  .putExtra("result_nickname", host.loginCallback.finderId);
               host.setResult(-1, intent);
               host.finish();
            }

            return;
         case 4: {
            int flags = WeChatChannelsConnectActivity.defaultFlags;
            host.clearLoginState();
            host.loginCallback = null;
            host.imageBytes = null;
            host.qrImage.setImageDrawable(null);
            // Besides the login data, the image cache bytes and generation are reset and the
            // placeholder is emptied. Until new text is set, the copy branch does nothing.
            host.imageCache.bytes = null;
            host.imageCache.generation = 0L;
            host.placeholderText = "";
            if (host.webSession != null) {
               host.webSession.destroy();
               // callbackSeq is incremented before the replacement callback is built, so the new
               // callback carries a value different from the destroyed session's. The new WebView
               // is attached at 1x1 pixels inside the container.
               ++host.callbackSeq;
               ChannelCallback callback = new ChannelCallback(host, host.callbackSeq, 8);
               host.webSession = new WebHost(host, callback, 1);
               ((FrameLayout)host.findViewById(2131364181))
                  .addView(host.webSession.webView, new ViewGroup.LayoutParams(1, 1));
               host.webSession.clearData(new TaskRunnable(22, host.webSession));
            }

            host.showScanState(false);
            host.attemptCount = 0;
            host.scheduleRetry();
            return;
         }
         default:
            // Text is copied only when it is non-empty and the clipboard service is available.
            // Toast length 0 is LENGTH_SHORT.
            if (!host.placeholderText.isEmpty()) {
               ClipboardManager clipboard = (ClipboardManager)host.getSystemService("clipboard");
               if (clipboard != null) {
                  ClipData clip = ClipData.newPlainText("", host.placeholderText);
                  clipboard.setPrimaryClip(clip);
                  Toast.makeText(host, 2131888430, 0).show();
               }
            }
      }
   }
}
