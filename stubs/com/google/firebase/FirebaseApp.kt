// Stand-in for Firebase, written for running under Robolectric: FirebaseApp and FirebaseOptions, in memory.
package com.google.firebase

import android.content.Context

/** Carries the google_app_id the default app was made from. */
class FirebaseOptions internal constructor(val applicationId: String)

class FirebaseApp private constructor(val applicationContext: Context, val options: FirebaseOptions, val name: String) {
    companion object {
        const val DEFAULT_APP_NAME = "[DEFAULT]"
        internal val apps = LinkedHashMap<String, FirebaseApp>()

        /**
         * As the real one does from the google-services resources, the default app exists when the string
         * resource google_app_id is set (made here on first use) and StandIn.configured is true.
         */
        fun getApps(ctx: Context): List<FirebaseApp> = synchronized(apps) {
            if (DEFAULT_APP_NAME !in apps && StandIn.configured) {
                val app = ctx.applicationContext ?: ctx
                val id = app.resources.getIdentifier("google_app_id", "string", app.packageName)
                val appId = if (id == 0) "" else app.getString(id)
                if (appId.isNotEmpty()) apps[DEFAULT_APP_NAME] = FirebaseApp(app, FirebaseOptions(appId), DEFAULT_APP_NAME)
            }
            apps.values.toList()
        }

        /** The default app; made from the running Application when nothing asked for it yet. */
        fun getInstance(): FirebaseApp =
            (synchronized(apps) { apps[DEFAULT_APP_NAME] } ?: getApps(currentApplication()).firstOrNull { it.name == DEFAULT_APP_NAME })
                ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process. Make sure to call FirebaseApp.initializeApp(Context) first.")

        fun initializeApp(ctx: Context, options: FirebaseOptions, name: String): FirebaseApp = synchronized(apps) {
            check(name !in apps) { "FirebaseApp name $name already exists!" }
            FirebaseApp(ctx.applicationContext ?: ctx, options, name).also { apps[name] = it }
        }

        private fun currentApplication(): Context =
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
    }
}
