// Stand-in for net.ossrs.yasea.SrsCameraView (yasea publisher's camera preview, not served here; these
// machines have no camera): the surface the preview would fill, shown empty. Only what the app uses.
package net.ossrs.yasea;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SrsCameraView extends SurfaceView {

    public SrsCameraView(Context context) {
        super(context);
    }

    public SrsCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
