// Stand-in for Firebase's FirebaseApp: Firebase needs Google's servers and Play services, which
// can't be had here. The default app exists when the build's google_app_id string is non-blank.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        @Volatile
        private var defaultApp: FirebaseApp? = null

        /** The apps set up in this process: the default one when this build configures it. */
        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> {
            defaultApp?.let { return listOf(it) }
            val res = context.resources
            val id = res.getIdentifier("google_app_id", "string", context.packageName)
            if (id == 0 || res.getString(id).isBlank()) return emptyList()
            return listOf(FirebaseApp(context.applicationContext).also { defaultApp = it })
        }

        @JvmStatic
        fun getInstance(): FirebaseApp =
            defaultApp ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process")
    }
}
