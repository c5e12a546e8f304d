// Stand-in for EasyAndroid's EasyPermissions (com.haoge.easyandroid), which no registry reachable here
// serves. It asks for the permissions from a transparent activity of its own (PermissionActivity, declared
// in the app's manifest), so the answer reaches it whatever the calling activity does with its own
// permission results, and reports whether all were granted.
package com.haoge.easyandroid.easy

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicInteger

class EasyPermissions private constructor(private val permissions: Array<out String>) {
    private var callback: ((Boolean) -> Unit)? = null

    fun callback(callback: (Boolean) -> Unit) = apply { this.callback = callback }

    fun request(activity: Activity) {
        if (permissions.all {
                ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
            }) {
            callback?.invoke(true)
            return
        }
        val key = keys.incrementAndGet()
        pending[key] = this
        activity.startActivity(
            Intent(activity, PermissionActivity::class.java)
                .putExtra(EXTRA_KEY, key)
                .putExtra(EXTRA_PERMISSIONS, arrayOf(*permissions))
        )
    }

    companion object {
        internal const val EXTRA_KEY = "easy_permissions_key"
        internal const val EXTRA_PERMISSIONS = "easy_permissions"
        internal val pending = mutableMapOf<Int, EasyPermissions>()
        private val keys = AtomicInteger()

        fun create(vararg permissions: String) = EasyPermissions(permissions)
    }

    class PermissionActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            ActivityCompat.requestPermissions(this, intent.getStringArrayExtra(EXTRA_PERMISSIONS)!!, 1)
        }

        override fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<String>, grantResults: IntArray
        ) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            pending.remove(intent.getIntExtra(EXTRA_KEY, 0))?.callback?.invoke(
                grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            )
            finish()
        }
    }
}
