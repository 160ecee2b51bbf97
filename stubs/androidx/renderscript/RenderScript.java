// Stand-in for androidx.renderscript: the context object (the work is done in plain Java).
package androidx.renderscript;

import android.content.Context;

public class RenderScript {
    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
