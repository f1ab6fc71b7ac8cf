/*
 * Dagger module that binds the Application as Context and builds one PreferencesHelper from it;
 * @Singleton keeps one instance of each per component.
 */
package com.melmezo.clipboard.poptemplate.injection

import android.app.Application
import android.content.Context
import com.melmezo.clipboard.poptemplate.util.PreferencesHelper
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class AppModule(private val app: Application) {
    @Provides @Singleton
    fun provideContext(): Context {
        return app
    }

    @Provides @Singleton
    fun providePreferencesHelper(): PreferencesHelper {
        return PreferencesHelper(app)
    }
}
