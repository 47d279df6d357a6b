// Stand-in for androidx.appcompat's AppCompatActivity, which Maven here can't take in (see README):
// the framework's Activity, with no compatibility layer.
package androidx.appcompat.app

import android.app.Activity

/**
 * Plain Activity, unlike appcompat's, which extends FragmentActivity.
 */
open class AppCompatActivity : Activity()
