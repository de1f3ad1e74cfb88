package com.norletor.privilegedproviders

import android.app.Application

import timber.log.Timber

/**
 * Custom initialization for the app, for now it just introducing Timber
 */
class PrivilegedApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Planting the debug tree sends every Timber call in the app to logcat.
        Timber.plant(Timber.DebugTree())
    }
}
