/*
 * Application subclass that passes itself to Push.init once super.onCreate has returned.
 */
package app.xgo.captain

import android.app.Application

import app.xgo.captain.push.Push

/**
 * Вход приложения. Инициализирует push-уведомления.
 */
class XgoApp : Application() {

    override fun onCreate() {
        super.onCreate()
        Push.init(this)
    }
}
