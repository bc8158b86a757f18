/*
 * Keeps a side sheet's state as one int beside the parent saved state, so it survives a parcel
 * round trip. The parcel constructor must read in the same order that writeToParcel writes: parent
 * data first, then the int.
 */
package app.sheet;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

import com.google.android.material.sidesheet.SideSheetBehavior;

import ui.state.ViewSavedState;

public final class SideSheetState extends ViewSavedState {
    public static final Parcelable.Creator<SideSheetState> CREATOR = new DeviceResumeRequest(0);
    public final int state;

    public SideSheetState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        this.state = parcel.readInt();
    }

    public SideSheetState(SideSheetBehavior sideSheetBehavior) {
        super(AbsSavedState.EMPTY_STATE);
        // The state comes from the behavior's h field, and the parent state is empty.
        this.state = sideSheetBehavior.h;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(this.state);
    }
}
