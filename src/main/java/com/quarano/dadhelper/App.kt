/*
 * Stores the running Application statically so code lacking a Context can reach it.
 */
package com.quarano.dadhelper

import android.app.Application

class App : Application() {

    companion object {
        lateinit var appContext: Application
    }

    override fun onCreate() {
        super.onCreate()
        appContext = this
    }
}
