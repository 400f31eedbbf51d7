/*
 * Application subclass that, at process start, publishes itself as a global instance, initializes
 * Session with it, then applies the saved language.
 */
package pro.zenrobex.connecttv

import android.app.Application
import pro.zenrobex.connecttv.data.Session
import pro.zenrobex.connecttv.ui.LanguageManager

class ConnectApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        Session.init(this)
        LanguageManager.applySaved()
    }

    companion object {
        /**
         * Reading this before onCreate has run throws UninitializedPropertyAccessException; only
         * this class can assign it.
         */
        lateinit var instance: ConnectApp
            private set
    }
}
