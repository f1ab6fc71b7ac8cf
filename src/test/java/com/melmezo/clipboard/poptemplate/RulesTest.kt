/*
 * Checks two rules kept below the screens. PreferencesHelper falls back to "" and 2 for missing
 * keys, writes to the file named PREF_FILE_NAME, and forgets everything on clear. The app's Room
 * migration from version 2 to 3 gives every existing category and note an ord equal to its id. The
 * migration is taken from the app's own database configuration and run on a version 2 schema built
 * by hand.
 */
package com.melmezo.clipboard.poptemplate

import androidx.room.DatabaseConfiguration
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.melmezo.clipboard.poptemplate.util.PreferencesHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun preferencesRoundTripInThePopTemplateFile() {
        val prefs = PreferencesHelper(app)
        assertEquals("", prefs.getStringPreference("missing"))
        // The missing-int default of 2 is what makes two taps open the paste dialog.
        assertEquals(2, prefs.getIntPreference("missing"))

        prefs.setStringPreference("greeting", "hi")
        prefs.setIntPreference("TapCount", 3)
        prefs.setBooleanPreference("seen", true)
        assertEquals("hi", prefs.getStringPreference("greeting"))
        assertEquals(true, prefs.getBooleanPreference("seen"))
        // Reading the file directly shows the helper stores under that name and key, not some
        // other file.
        assertEquals(3, app.getSharedPreferences(PreferencesHelper.PREF_FILE_NAME, 0).getInt("TapCount", 0))

        // After clear, the earlier keys give the defaults again.
        assertTrue(prefs.clear())
        assertEquals("", prefs.getStringPreference("greeting"))
        assertEquals(2, prefs.getIntPreference("TapCount"))
    }

    @Test
    fun migrationTwoToThreeAddsOrdEqualToId() {
        // The app's database is opened here only to reach the migrations it was configured with.
        val helper: SupportSQLiteOpenHelper = PopPaste.database!!.openHelper
        val config: DatabaseConfiguration =
            ReflectionHelpers.getField(ReflectionHelpers.getField<Any>(helper, "callback"), "configuration")
        // single requires the path from 2 to 3 to be exactly one migration step.
        val migration = config.migrationContainer.findMigrationPath(2, 3)!!.single()

        // No name is given, so this is an in-memory database that holds only the version 2 tables
        // created below.
        val version2 = FrameworkSQLiteOpenHelperFactory().create(
            SupportSQLiteOpenHelper.Configuration.builder(app).callback(object : SupportSQLiteOpenHelper.Callback(2) {
                override fun onCreate(db: SupportSQLiteDatabase) {
                    db.execSQL("CREATE TABLE category (id INTEGER PRIMARY KEY AUTOINCREMENT, nama TEXT, notesCount INTEGER NOT NULL, updatedAt TEXT)")
                    db.execSQL("CREATE TABLE notes (id INTEGER PRIMARY KEY AUTOINCREMENT, categoryId INTEGER NOT NULL, title TEXT NOT NULL, content TEXT NOT NULL, updatedAt TEXT NOT NULL, favorite INTEGER NOT NULL, isSelected INTEGER NOT NULL)")
                }

                // Left empty because the database is only ever created at version 2, never
                // upgraded by this helper.
                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
            }).build()
        ).writableDatabase
        // Ids 5 and 9 differ from each other and from 1, so after migrating ord must be 5 in
        // category and 9 in notes, not a copied constant.
        version2.execSQL("INSERT INTO category (id, nama, notesCount) VALUES (?, ?, 0)", arrayOf(5, "Work"))
        version2.execSQL("INSERT INTO notes (id, categoryId, title, content, updatedAt, favorite, isSelected) VALUES (?, 5, 'a', 'b', '', 0, 0)", arrayOf(9))

        migration.migrate(version2)
        for (table in listOf("category", "notes")) {
            version2.query("SELECT id, ord FROM $table").use {
                // Each table holds one row, so checking the first row covers it.
                it.moveToFirst()
                assertEquals(it.getLong(0), it.getLong(1))
            }
        }
    }
}
