// Stand-in for androidx.appcompat's AppCompatActivity (Google's Maven is not reachable here),
// which Cordova's CordovaInterface names: a plain Activity, nothing more.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Plain Activity only: none of AppCompat's own methods exist here.
 */
public class AppCompatActivity extends Activity {
}
