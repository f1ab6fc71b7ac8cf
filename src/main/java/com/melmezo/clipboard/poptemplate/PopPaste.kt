/*
 * Application subclass that builds the Room database with its version 2 to 3 migration, then the
 * Dagger component, and publishes both through companion-object fields read from anywhere in the
 * process. Application.onCreate runs before any activity or fragment is created, so both fields
 * are set before those components start.
 */
package com.melmezo.clipboard.poptemplate

import android.app.Application
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.melmezo.clipboard.poptemplate.injection.AppComponent
import com.melmezo.clipboard.poptemplate.injection.AppModule
import com.melmezo.clipboard.poptemplate.injection.DaggerAppComponent
import com.melmezo.clipboard.poptemplate.util.PopPasteDatabase

class PopPaste : Application() {
    override fun onCreate() {
        super.onCreate()
        initDatabase()
        popPasteComponent = initDagger(this)
    }

    private fun initDatabase() {

        // Adds an ord column to category and notes with default 0, then copies each row's id into
        // ord so existing rows start with distinct ord values.
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE category  ADD COLUMN ord INTEGER default 0 NOT NULL")
                database.execSQL("ALTER TABLE notes  ADD COLUMN ord INTEGER default 0 NOT NULL")
                database.execSQL("update category set ord  = id")
                database.execSQL("update notes set ord  = id")
            }
        }

        // Without MIGRATION_2_3 registered, Room cannot open an existing version-2 database at
        // version 3.
        database = Room.databaseBuilder(this,PopPasteDatabase::class.java, "poppaste-db")
            .addCallback(object : RoomDatabase.Callback() {})
            .addMigrations(MIGRATION_2_3)
            .build()

    }

    private fun initDagger(application: PopPaste): AppComponent {
        return DaggerAppComponent.builder()
            .appModule(AppModule(application))
            .build()
    }

    companion object {
        /**
         * Stays null until initDatabase assigns it, so callers must handle the nullable type.
         */
        var database: PopPasteDatabase? = null
        /**
         * Reading this before onCreate assigns it throws UninitializedPropertyAccessException.
         */
        lateinit var popPasteComponent: AppComponent
    }
}
