/*
 * Hosts the favorite screen: it inflates its layout, turns on the action bar's up arrow, and
 * obtains an ExportImportViewModel scoped to this fragment once the activity is created. A tap on
 * the up arrow is only logged and reported as handled.
 */
package com.melmezo.clipboard.poptemplate.view.favorite

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.melmezo.clipboard.poptemplate.R
import com.melmezo.clipboard.poptemplate.viewModel.ExportImportViewModel

class FavoriteFragment : Fragment() {

    companion object {
        fun newInstance() = FavoriteFragment()
    }

    private lateinit var viewModel: ExportImportViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The cast throws if the host activity is not an AppCompatActivity.
        val activity = activity as AppCompatActivity
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        return inflater.inflate(R.layout.favorite_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoping to this fragment gives back the same ViewModel instance for as long as the
        // fragment's ViewModel store lives.
        viewModel = ViewModelProviders.of(this).get(ExportImportViewModel::class.java)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){

            android.R.id.home -> {
                Log.d("test", "arrow clicked")
                // Returning true consumes the up-arrow event, so it is not passed on to other
                // handlers.
                return true
            }
        }

        return super.onOptionsItemSelected(item)

    }

}
