// Stand-in for androidx.core:core-ktx's ViewGroupKt (not served here): the children sequence the applandeo calendar reads.
package androidx.core.view;

import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;

import kotlin.sequences.Sequence;

public final class ViewGroupKt {

    public static Sequence<View> getChildren(final ViewGroup group) {
        return () -> new Iterator<View>() {
            int index;

            @Override
            public boolean hasNext() {
                return index < group.getChildCount();
            }

            @Override
            public View next() {
                return group.getChildAt(index++);
            }
        };
    }
}
