/*
 * No-op left and right click callbacks taking a position; overrides must call super.
 */
package com.eltarix.bookchecker.b2client;

import android.support.annotation.CallSuper;

class SwipeControllerActions {
    @CallSuper
    public void onRightClicked(int position) {
    }

    @CallSuper
    public void onLeftClicked(int position) {
    }
}
