package com.oblevex.justinmobile.obscured

import android.app.Application

object ActivityLifecycleRegistrar {
    fun registerCallbacks(application: Application, callbacks: Application.ActivityLifecycleCallbacks) {
        application.registerActivityLifecycleCallbacks(callbacks)
    }
}
