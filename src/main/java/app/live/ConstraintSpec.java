/*
 * Holds two ids and a data object, built in one of four ways. The sources are a ConstraintLayout
 * `State` XML element, a copied list with both ids, an empty 256-slot array with zero ids, or an
 * id plus a flag value reduced to 1..8. Only the XML constructor reads resources.
 */
package app.live;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import java.util.ArrayList;

public final class ConstraintSpec {

    public int primary;
    public int secondary;
    public final Object data;

    public ConstraintSpec(Context context, XmlResourceParser parser) {
        super();
        this.data = new ArrayList();
        // -1 stays as the second id unless the XML supplies one.
        this.secondary = -1;
        AttributeSet parserSet = Xml.asAttributeSet(parser);
        TypedArray attrs = context.obtainStyledAttributes(parserSet, androidx.constraintlayout.widget.R.styleable.State);
        int count = attrs.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = attrs.getIndex(i);
            // Indexes 0 and 1 are positions in the `R.styleable.State` array. The other
            // attributes are ignored.
            if (attr == 0) {
                this.primary = attrs.getResourceId(attr, this.primary);
            } else if (attr == 1) {
                // The reference is resolved to its resource type. For a layout, it is inflated and
                // cloned into a fresh ConstraintSet that this object does not keep. The layout's
                // root must be a ConstraintLayout for the cast to succeed.
                int ref = attrs.getResourceId(attr, this.secondary);
                this.secondary = ref;
                String type = context.getResources().getResourceTypeName(ref);
                context.getResources().getResourceName(ref);
                if ("layout".equals(type)) {
                    new ConstraintSet().clone((ConstraintLayout) LayoutInflater.from(context).inflate(ref, null));
                }
            }
        }
        // A TypedArray must be recycled once read, returning it to the shared pool.
        attrs.recycle();
    }

    public ConstraintSpec(ArrayList items, int primary, int secondary) {
        super();
        this.data = ListUtils.copyOf(items);
        this.primary = primary;
        this.secondary = secondary;
    }

    public ConstraintSpec() {
        super();
        // A fixed array of 256 slots, all starting as null.
        this.data = new ConstraintSpec[256];
        this.primary = 0;
        this.secondary = 0;
    }

    public ConstraintSpec(int primary, int flags) {
        super();
        this.data = null;
        this.primary = primary;
        // only the low three bits count; zero stands for 8
        int low = flags & 7;
        // For example, flags 12 gives 4, while flags 16 gives 0 and therefore 8.
        this.secondary = low == 0 ? 8 : low;
    }
}
