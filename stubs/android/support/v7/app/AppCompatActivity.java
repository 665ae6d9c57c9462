/*
 * Stand-in for the support library's AppCompatActivity, which is served only as an AAR with its
 * own resources. It holds just what this app calls, on the framework's Activity.
 */
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;

public class AppCompatActivity extends Activity {

    /**
     * The fragment manager that dialog fragments are shown with.
     */
    public FragmentManager f() {
        return getFragmentManager();
    }
}
