// Stand-in for androidx.activity.ComponentActivity (AndroidX Activity, served only as an AAR from
// Google's repository, which this build cannot reach): a plain android.app.Activity.
package androidx.activity

import android.app.Activity

open class ComponentActivity : Activity()
