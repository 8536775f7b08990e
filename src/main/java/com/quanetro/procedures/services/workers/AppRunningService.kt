/*
 * A started service that does no work except log its lifecycle and forward two events as
 * broadcasts. When the service is destroyed or the app's task is removed, it sends an explicit
 * intent to BackgroundBroadcastReceiver, with a separate action for each event. Binding is
 * refused.
 */
package com.quanetro.procedures.services.workers

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.quanetro.procedures.services.BackgroundBroadcastReceiver

class AppRunningService : Service() {

    override fun onCreate() {
        super.onCreate()
        Log.i("AppRunningService", "start command")
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        Log.i("AppRunningService","On destroy called")
        // The broadcast goes out before super.onDestroy(), while the service is still running.
        broadcastOnDestroy()
        super.onDestroy()
    }

    fun broadcastOnDestroy() {
        val i = Intent("com.quanetro.gnrgymultitoolapp.ondestroy")
        // Setting the class makes the intent explicit, so only that receiver gets it.
        i.setClass(this, BackgroundBroadcastReceiver::class.java)
        this.sendBroadcast(i)
    }

    fun broadcastOnTask() {
        val i = Intent("com.quanetro.gnrgymultitoolapp.ontask")
        i.setClass(this, BackgroundBroadcastReceiver::class.java)
        this.sendBroadcast(i)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i("AppRunningService","On Start command")
        // The system may recreate the service after killing it, with no promise that
        // onStartCommand runs again.
        return Service.START_STICKY_COMPATIBILITY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Log.i("AppRunningService","On task removed called")
        // The ontask action lets the receiver tell task removal apart from destruction.
        broadcastOnTask()
    }

}
