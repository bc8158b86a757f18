package app.live;


import androidx.fragment.app.Fragment;
/**
 * Kind 0 finishes the activity from requireActivity() when isAdded() holds. Other kinds clear both loading flags, then
 * reload slots.
 */
public final class FragmentTask implements Runnable {
  public final int kind;
  public final VoiceSlotsFragment fragment;

  public FragmentTask(VoiceSlotsFragment fragment, int kind) {
    this.kind = kind;
    this.fragment = fragment;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      case 0: {
        Fragment activity = this.fragment;
        if (activity.isAdded()) {
          activity.requireActivity().finish();
        }

        return;
      }
      default: {
        this.fragment.catalogLoading = false;
        VoiceSlotsFragment fragment = this.fragment;
        fragment.loading = false;
        fragment.loadSlots();
        return;
      }
    }
  }
}
