/*
 * On creation, stores the application in a static field and then starts NetworkMonitor; reading
 * appContext before onCreate throws.
 */
package com.cyvetor.biziaapp

import android.app.Application

class BiziaApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = this
        NetworkMonitor.start(this)
    }

    companion object {
        lateinit var appContext: Application
            private set
    }

}
