/*
 * Swaps a fragment into an Android container view of the current activity.
 */
package net.dorroria.ccps.obj.layout;

import android.app.Fragment;
import android.app.FragmentTransaction;

import net.dorroria.ccps.ActivityRegistry;
import net.dorroria.ccps.CCPSActivity;

public final class AndroidLayoutHelper {

    /**
     * The tag passed here is what lets layouts find the fragment again with findFragmentByTag.
     */
    public static void replaceView(int containerViewId, Fragment fragment, String tag) {

        // Only do this if the activity isn't destroyed
        if (null != ActivityRegistry.getCurrentInstance() && !((CCPSActivity) ActivityRegistry.getCurrentInstance()).getDestoryCalled()) {
            FragmentTransaction ft = ActivityRegistry.getCurrentInstance().getFragmentManager().beginTransaction();
            ft.replace(containerViewId, fragment, tag);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // commitAllowingStateLoss lets the commit go through even after the activity has saved
            // its state, where a plain commit would throw.
            ft.commitAllowingStateLoss();
        }
    }

}
