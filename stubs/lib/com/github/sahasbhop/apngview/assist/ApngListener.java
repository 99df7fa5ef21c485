// Stand-in for com.github.sahasbhop.apngview.assist.ApngListener (APNG view library, not served here): the
// callbacks an ApngDrawable makes when its animation starts and ends. A class, since callers call super.
package com.github.sahasbhop.apngview.assist;

import com.github.sahasbhop.apngview.ApngDrawable;

public class ApngListener {

    public void onAnimationStart(ApngDrawable drawable) {
    }

    public void onAnimationEnd(ApngDrawable drawable) {
    }
}
