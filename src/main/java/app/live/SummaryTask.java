package app.live;

import android.view.View;

import com.obtaza.ailive.R;
import com.obtaza.ailive.StatsReportActivity;

/**
 * kind 0 changes the LiveStatusFragment layout only when the flag differs and its view exists.
 * kind 1 reports failure on true and success on false. kind 2 applies the quota hint unless the
 * activity is finishing. Any other kind shows StatsReportActivity loading when the flag is false.
 * The two-argument constructor always uses kind 1.
 */
public final class SummaryTask implements Runnable{public final int kind;public final Object target;public final boolean flag;public SummaryTask(Object target,boolean flag,int kind){this.kind=kind;this.target=target;this.flag=flag;}public SummaryTask(boolean flag,StatusListener target){kind=1;this.flag=flag;this.target=target;}@Override public final void run(){int kind=this.kind;boolean flag=this.flag;Object target=this.target;switch(kind){case 0:LiveStatusFragment c=(LiveStatusFragment)target;if(flag!=c.userFeatureEnabled){View banner=c.getView();if(banner!=null){c.userFeatureEnabled=flag;LiveHelpers.applyLayoutMode(banner,flag);}}break;case 1:StatusListener r=(StatusListener)target;if(flag)r.onFailure("playback_failed");else r.onSuccess();break;case 2:ReferenceScriptLauncher l=(ReferenceScriptLauncher)target;if((l.dialogView)!=null&&!(l.activity).isFinishing()){ReferenceScriptLauncher.applyQuotaHint((l.dialogView),flag);}break;default:StatsReportActivity s=(StatsReportActivity)target;if(!flag){LoadingController li=s.loadingIndicator;if(li!=null)li.stop();s.scrollView.setVisibility(View.GONE);s.emptyView.setVisibility(View.GONE);s.loadingContainer.setVisibility(View.VISIBLE);s.unusedLabel.setText(R.string.stats_loading);}else{int state=StatsReportActivity.NO_FLAGS;}break;}}}
