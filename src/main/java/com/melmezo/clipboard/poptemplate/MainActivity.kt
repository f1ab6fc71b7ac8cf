/*
 * Sets up the one activity that holds the navigation host, the options menu and the entry point
 * into billing. onCreate injects the preferences, ties the action bar to the NavController,
 * queries existing purchases, schedules the offer notification for unpaid users and then checks
 * the intent for the upgrade code. onNewIntent repeats only that check. Menu items either open the
 * notes list in favourite mode or send export and import through withStoragePermission, which
 * calls backup at once or after the permission answer; the request code then picks the direction.
 */
package com.melmezo.clipboard.poptemplate

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.NavigationUI
import com.android.billingclient.api.BillingClient.SkuType
import com.melmezo.clipboard.poptemplate.service.NotificationUtils
import com.melmezo.clipboard.poptemplate.util.ExportImportHelper
import com.melmezo.clipboard.poptemplate.util.PreferencesHelper
import com.melmezo.clipboard.poptemplate.util.billing.BillingManager
import com.melmezo.clipboard.poptemplate.util.billing.PopPasteBillingListener
import java.io.File
import javax.inject.Inject

/**
 * Hosts the navigation graph (home -> notes -> add/edit) and offers favourites, backup and the
 * premium upgrade; "id_key" 15000 in the starting intent opens the purchase flow.
 */
class MainActivity : AppCompatActivity() {

    @Inject
    lateinit var mPrefHelper: PreferencesHelper

    private lateinit var billingManager: BillingManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection runs before any later step, so mPrefHelper is set by the time anything reads
        // it.
        PopPaste.popPasteComponent.inject(this)
        setContentView(R.layout.activity_main)
        // navController() looks up the NavHostFragment in the layout set on the line above, so
        // this call has to follow setContentView.
        NavigationUI.setupActionBarWithNavController(this, navController())

        // billingManager is lateinit and handleUpgrade uses it, so it must be assigned before the
        // handleUpgrade call below; otherwise a starting intent with the code would throw
        // UninitializedPropertyAccessException.
        billingManager = BillingManager(this, PopPasteBillingListener())
        billingManager.queryPurchases()
        // Paid users get no alarm; MainActivityTest checks that a paid start schedules nothing and
        // an unpaid start schedules exactly one.
        if (!PreferencesHelper.isPaidUser) {
            NotificationUtils().setNotification(System.currentTimeMillis(), this, 0)
        }
        handleUpgrade(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleUpgrade(intent)
    }

    private fun handleUpgrade(intent: Intent?) {
        // A null intent gives null and a missing extra gives 0, so neither matches; only an extra
        // of exactly 15000 starts the in-app purchase flow for PREF_APP_SKU.
        if (intent?.getIntExtra("id_key", 0) == 15000) {
            billingManager.initiatePurchaseFlow(PreferencesHelper.PREF_APP_SKU, SkuType.INAPP)
        }
    }

    /**
     * The host fragment is looked up again on every call instead of being kept in a field.
     */
    private fun navController(): NavController =
        (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    override fun onSupportNavigateUp(): Boolean {
        // navigateUp returns false at the start destination, and the call then falls back to the
        // default handling.
        return navController().navigateUp() || super.onSupportNavigateUp()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_favorite -> {
                // The notes screen receives action "favorite" and no category; MainActivityTest
                // shows it then lists only favourite notes and hides the create button.
                val bundle = Bundle()
                bundle.putString("action", "favorite")
                navController().navigate(R.id.notesFragment, bundle)
            }
            // The request code chosen here later makes backup export; the import item below passes
            // the read code instead.
            R.id.menu_export -> withStoragePermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, PreferencesHelper.PREF_WRITE_STORAGE_CODE
            )
            R.id.menu_import -> withStoragePermission(
                Manifest.permission.READ_EXTERNAL_STORAGE, PreferencesHelper.PREF_READ_STORAGE_CODE
            )
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun withStoragePermission(permission: String, requestCode: Int) {
        // When the permission is already granted, backup runs at once; otherwise it runs later
        // from onRequestPermissionsResult, and only if the user grants it.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            backup(requestCode)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Each request asks for one permission, so only the first result is read; an empty result
        // array or a denial does nothing.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            backup(requestCode)
        }
    }

    private fun backup(requestCode: Int) {
        // Export and import use the same file in the external storage root, so an import reads
        // back what the last export wrote.
        val file = File(Environment.getExternalStorageDirectory(), PreferencesHelper.PREF_BACKUP_FILE_NAME)
        // Any request code other than the two storage codes falls through without action.
        when (requestCode) {
            PreferencesHelper.PREF_WRITE_STORAGE_CODE -> ExportImportHelper(this).exportData(file)
            PreferencesHelper.PREF_READ_STORAGE_CODE -> ExportImportHelper(this).importData(file)
        }
    }
}
