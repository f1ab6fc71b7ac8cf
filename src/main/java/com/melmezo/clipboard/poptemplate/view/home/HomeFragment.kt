/*
 * Shows the user's categories in a list, with a floating menu to add a category or a note, a
 * multi-select action mode to reorder, edit or delete categories, and a switch that reflects
 * whether a "poptemplate" accessibility service is enabled. onCreateView binds the views first,
 * then registers an observer on HomeViewModel.getAllCategory, whose lists are pushed into
 * HomeAdapter. Database writes are wrapped in Single.fromCallable on the io scheduler and end in
 * the view model. A long press starts ActionModeCallback, and while multiSelect is true, taps
 * toggle the selection instead of opening a category.
 */
package com.melmezo.clipboard.poptemplate.view.home

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import com.getbase.floatingactionbutton.FloatingActionButton
import com.getbase.floatingactionbutton.FloatingActionsMenu
import com.melmezo.clipboard.poptemplate.MainActivity
import com.melmezo.clipboard.poptemplate.PopPaste
import com.melmezo.clipboard.poptemplate.R
import com.melmezo.clipboard.poptemplate.model.category.CategoryModel
import com.melmezo.clipboard.poptemplate.service.ClipboardMonitorService
import com.melmezo.clipboard.poptemplate.service.PopPasteAccessibilityService
import com.melmezo.clipboard.poptemplate.util.PreferencesHelper
import com.melmezo.clipboard.poptemplate.viewModel.HomeViewModel
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class HomeFragment : Fragment(), HomeViewHolderClickListener {

    private lateinit var activationButton: Switch
    private lateinit var fabCategory: FloatingActionButton
    private lateinit var fabMenu: FloatingActionsMenu
    private lateinit var fabNote: FloatingActionButton
    private lateinit var recyclerView: RecyclerView

    private lateinit var activationLabel: TextView

    /**
     * Filled by PopPaste.popPasteComponent.inject in onCreateView, so it can only be read after
     * that call.
     */
    @Inject
    lateinit var mPrefHelper: PreferencesHelper
    private lateinit var viewModel: HomeViewModel

    /**
     * Starts empty and is handed to every new HomeAdapter built by setupCategoryList; the observed
     * lists later replace the adapter's model.
     */
    private var categoryList = ArrayList<CategoryModel>()
    private lateinit var homeAdapter: HomeAdapter

    private var qr = 0

    /**
     * Set only by activeFirst.
     */
    private lateinit var intent : Intent

    /**
     * Replaced by a new dialog each time ShowMatDialog runs.
     */
    private lateinit var matdialog : MaterialDialog

    //Checking permission.
    private fun checkOverLayPermission() {

        //check if already granted
        if (!Settings.canDrawOverlays(this.activity!!.applicationContext)) {

            //Else if not granted, go to settings and grant the permission
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity!!.applicationContext.packageName)
            )
            // Request code 123 marks the overlay-permission result. The accessibility settings
            // screen uses PREF_WINDOW_OVERLAY (1234).
            startActivityForResult(intent, 123)


        } else {
            //If already granted
            Log.v("App", "We already have permission for it.")
        }

    }

    /**
     * Unlike checkOverLayPermission, this opens the overlay settings without checking
     * canDrawOverlays first; onActivityResult does not react to request code 123.
     */
    private fun goToOverlayPermission() {

            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity!!.applicationContext.packageName)
            )
            startActivityForResult(intent, 123)


    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view : View = inflater.inflate(R.layout.home_fragment, container, false)

        // Injection comes before the click handlers can run, since onClick and the add-category
        // dialog read mPrefHelper.
        PopPaste.popPasteComponent.inject(this)

        // The other setup steps use the lateinit views, so bindView has to run first.
        bindView(view)
        // The observer is registered while the fragment is still being created, and LiveData only
        // delivers once the owner is started, so homeAdapter from setupCategoryList exists by the
        // first delivery.
        setupViewModel()
        setupCategoryList()
        setupAddCategoryDialog()

        setupToolbar()
        setupDefaultCategory()
        setupActivationSwitch()
        return view
    }

    override fun onClick(index : Int, name: String) {

        mPrefHelper.companion.isPaidUser

        if(!multiSelect) {
            val bundle = Bundle()
            bundle.putString("action", "noteList")
            // The adapter's model at the tapped position is sent as the "category" parcelable,
            // with action "noteList" telling the notes screen to list them.
            bundle.putParcelable("category", homeAdapter.getModel(index))
            NavHostFragment.findNavController(this)
                .navigate(R.id.action_homeFragment_to_notesFragment, bundle)
        }else{
            toggleSelection(index, name)
        }

    }

    override fun onLongClick(index: Int, name: String) {
        if(!multiSelect){
            multiSelect = true
            // A new selection starts empty: an action mode closed without an action leaves its
            // categories in the selected list.
            homeAdapter.getSelectedModel()!!.clear()
            homeAdapter.selectModel(index)
            // actionMode is kept so toggleSelection and the callback can finish it later.
            actionMode = (activity as AppCompatActivity).startSupportActionMode(ActionModeCallback())
        }else{
            toggleSelection(index, name)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Back from the accessibility settings, the switch shows the state chosen there.
        if (requestCode == PreferencesHelper.PREF_WINDOW_OVERLAY) setupActivationSwitch()
    }

    private fun setupDefaultCategory() {
        viewModel.createDefaultCategory()
    }

    private fun bindView(view : View) {
        recyclerView= view.findViewById(R.id.recycler_view_home)
        fabCategory = view.findViewById(R.id.fab_category)
        fabMenu = view.findViewById(R.id.fab_menu)
        fabNote = view.findViewById(R.id.fab_notes)
        activationButton = view.findViewById(R.id.switch1)

        activationLabel = view.findViewById(R.id.textView2)

    }

    private fun setupToolbar() {
        val toolbar : ActionBar? = (activity as AppCompatActivity).supportActionBar
        toolbar?.setTitle(getString(R.string.app_name))
    }


    /**
     * The dialog cannot be dismissed by an outside tap or back and has only the settings button,
     * so the user can only leave it through the accessibility settings. Its message switches to
     * the Xiaomi text when Build.MANUFACTURER equals "xiaomi" ignoring case.
     */
    private fun ShowMatDialog(){
        var settingLabel = resources.getString(R.string.label_setting_default)
        if("xiaomi".equals(Build.MANUFACTURER, true)){
            settingLabel = resources.getString(R.string.label_setting_xiaomi)
        }

        matdialog = MaterialDialog(recyclerView.getContext())
        matdialog.title(text = "This app requires Accessibility permission")
        matdialog.message(text = settingLabel)
        matdialog.cancelOnTouchOutside(false)
        matdialog.cancelable(false)
        matdialog.positiveButton(text = "Go to settings") {
            startActivityForResult(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), PreferencesHelper.PREF_WINDOW_OVERLAY)
        }


        matdialog.show()
    }

    fun setupActivationSwitch(){

        // Tapping the switch always opens the settings dialog, whatever its current state. The tap's
        // own toggle is undone, as the real state comes from the system settings when
        // setupActivationSwitch runs again on the way back from them.
        activationButton.setOnClickListener {
            // By the time the click listener runs, the switch has already toggled itself. Flipping
            // it back also fires the checked-change listener, so enableService gets the toggled
            // value and then the restored one.
            activationButton.isChecked = !activationButton.isChecked
            ShowMatDialog()
        }
        // Each checked-state change, including the setChecked call below, forwards the new state
        // to PopPasteAccessibilityService.enableService.
        activationButton.setOnCheckedChangeListener{ _, b ->  PopPasteAccessibilityService.enableService = b
        }

        var accessibilityEnabled : Int

        // getInt throws SettingNotFoundException when the setting is absent, which is then treated
        // as accessibility off (0).
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                recyclerView.context.contentResolver,
                Settings.Secure.ACCESSIBILITY_ENABLED)
        }catch (e: Settings.SettingNotFoundException){
            Log.d("Ads", "Error finding setting, default accessibility to not found: ${e.message}")
            accessibilityEnabled = 0
        }

        val settingValue = Settings.Secure.getString(recyclerView.getContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)



        // The switch is checked only if accessibility is on (1) and the enabled-services list
        // contains "poptemplate" in any case. For example, 1 with a list naming a
        // com.melmezo.clipboard.poptemplate service gives checked; 0 gives unchecked whatever the
        // list holds.
        activationButton.setChecked(accessibilityEnabled == 1 && settingValue.contains("poptemplate" , true))


    }

    /**
     * Starts ClipboardMonitorService and immediately sets the switch from
     * ClipboardMonitorService.isRunning().
     */
    fun activeFirst(){

        intent = Intent(activity, ClipboardMonitorService::class.java)
        activity!!.startService(intent)
        activationButton.setChecked(ClipboardMonitorService.isRunning())

    }

    private fun addNewNotes() {
        val bundle = Bundle()
        // The new note is given the adapter's first category.
        bundle.putParcelable("category", homeAdapter.getModel(0))
        bundle.putString("action", "add")
        NavHostFragment.findNavController(this).navigate(R.id.action_homeFragment_to_notesAddFragment, bundle)
    }

    private fun showAddCategoryDialog(){

        if(!mPrefHelper.companion.isPaidUser){
            // The comparison is strictly greater, so a free user whose category count equals
            // CATEGORY_LIMIT still gets the dialog, and one more category than that blocks it.
            if(homeAdapter.getModelSize() > mPrefHelper.companion.CATEGORY_LIMIT){
                Toast.makeText(context, getString(R.string.label_free_only_three), Toast.LENGTH_LONG).show()
                val intent = Intent(context, MainActivity::class.java)
                // Restarts MainActivity with CLEAR_TOP and an "id_key" extra of 15000, then
                // returns without showing the dialog.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                intent.putExtra("id_key", 15000)
                startActivity(intent)
                return
            }
        }



        context?.let {
            MaterialDialog(it).show {
                negativeButton(res = R.string.label_cancel)
                positiveButton(res = R.string.label_save)
                title(res = R.string.label_add_categories)
                message(res = R.string.label_category_name)
                // Runs when the positive button is pressed; a name rejected by validateCategory
                // just closes the dialog without a message.
                input { _, input ->
                    if (validateCategory(input.toString())) {
                        insertNewCategory(input.toString())
                    }
                }
            }
        }
    }

    private fun insertNewCategory(category: String) {
        // fromCallable defers the insert until subscription, and subscribeOn runs it on an io
        // thread instead of the main thread.
        val insertObservable =
            Single.fromCallable { viewModel.insertCategory(CategoryModel(category)) }.subscribeOn(
                Schedulers.io()
            )

        // Subscribes at once and ignores the result; only failures are logged.
        insertObservable.subscribeBy(
            onError = { error ->
                Log.e("error", "Couldn't write User to database", error)
            }
        )

    }

    private fun validateCategory(title: String): Boolean {
        // The check lowercases but does not trim, so "Quick Replies" is rejected while "Quick
        // Replies " with a trailing space is accepted.
        if(title.toLowerCase() == "quick replies") return false
        return true
    }


    /**
     * Same io pattern as insertNewCategory; also called by the edit action after the model is
     * changed in place.
     */
    internal fun updateCategory(categoryModel: CategoryModel) {
        val updateObservable =
            Single.fromCallable { viewModel.updateCategory(categoryModel) }.subscribeOn(
                Schedulers.io()
            )

        updateObservable.subscribeBy(
            onError = { error ->
                Log.e("error", "Couldn't write User to database", error)
            }
        )

    }

    private fun deleteCategory(categoryModel: CategoryModel) {
        val updateObservable =
            Single.fromCallable { viewModel.deleteCategory(categoryModel) }.subscribeOn(
                Schedulers.io()
            )

        updateObservable.subscribeBy(
            onError = { error ->
                Log.e("error", "Couldn't write User to database", error)
            }
        )

    }

    /**
     * Takes the list as given. The caller passes a copy, because the callable runs later on io.
     */
    private fun deleteCategories(categoryModels: List<CategoryModel>) {
        val updateObservable =
            Single.fromCallable {
                Log.d("test", "size selected list in observable ${categoryModels.size}")
                viewModel.deleteCategories(categoryModels)
            }.subscribeOn(
                Schedulers.io()
            )

        updateObservable.subscribeBy(
            onError = { error ->
                Log.e("error", "Couldn't write User to database", error)
            }
        )

    }

    // opt 1 moves the category down, opt 2 moves it up
    private fun OrderCategory(categoryModel: CategoryModel, opt: Int) {
        // Any opt other than 1 or 2 does nothing. A null id throws inside the callable, which
        // Single routes to onError, so it is logged rather than thrown on the main thread.
        val updateObservable =
            Single.fromCallable {

                if(opt == 1){
                viewModel.updateCategoryOrd_down(categoryModel.id!!, categoryModel.ord)
            }
            if(opt == 2){
                viewModel.updateCategoryOrd_up(categoryModel.id!!, categoryModel.ord)
            }
            }.subscribeOn(
                Schedulers.io()
            )

        updateObservable.subscribeBy(
            onError = { error ->
                Log.e("error", "Couldn't write User to database", error)
            }
        )

    }

    private fun runLayoutAnimation(recyclerView: RecyclerView) {
        val context = recyclerView.context
        val controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall)

        recyclerView.layoutAnimation = controller
        // notifyDataSetChanged rebinds every row, so the fall animation set just above plays on
        // the next layout.
        recyclerView.adapter!!.notifyDataSetChanged()
        recyclerView.scheduleLayoutAnimation()
    }

    private fun setupCategoryList() {
        val linearLayoutManager = LinearLayoutManager(activity)
        // A new adapter is built on every call, including each re-setup after an action-mode item.
        homeAdapter = HomeAdapter(categoryList, this)
        // The divider is added once. The RecyclerView keeps it when the list is set up again.
        if (recyclerView.itemDecorationCount == 0) recyclerView.addItemDecoration(object : DividerItemDecoration(activity, DividerItemDecoration.VERTICAL){})
        recyclerView.apply {
            layoutManager = linearLayoutManager
            adapter = homeAdapter
        }

            // Sets the same layout animation that runLayoutAnimation sets again right after.
            setupRecyclerViewAnimation()
            runLayoutAnimation(recyclerView)
    }

    private fun setupRecyclerViewAnimation() {
        val recyclerViewAnimation = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall)
        recyclerView.layoutAnimation = recyclerViewAnimation
    }

    /**
     * Runs on every emitted list, including an empty one.
     */
    private fun handleNonEmptyCategory() {
          recyclerView.visibility = View.VISIBLE
          fabMenu.visibility = View.VISIBLE
          activationLabel.visibility = View.VISIBLE
    }

    private fun setupViewModel() {

        viewModel = ViewModelProviders.of(this).get(HomeViewModel::class.java)
        // Each emitted list replaces the adapter's model and makes the list, the FAB menu and
        // activationLabel visible. The cast requires the emitted list to be an ArrayList.
        viewModel.getAllCategory().observe(this, Observer { category ->
            handleNonEmptyCategory()
            homeAdapter.setModel(category as ArrayList)
        })
    }

    private fun setupAddCategoryDialog(){
        fabCategory.setOnClickListener {
           if(context!= null) {
               // The floating menu is collapsed before the dialog opens or the screen changes.
               fabMenu.collapseImmediately()
               showAddCategoryDialog()
           }
        }
        fabNote.setOnClickListener {
            if(context!= null) {

                fabMenu.collapseImmediately()
                addNewNotes()
            }
        }


    }

    /**
     * Non-null only between startSupportActionMode in onLongClick and onDestroyActionMode.
     */
    var actionMode : ActionMode? = null
    /**
     * Chooses whether a tap navigates (false) or toggles the selection (true).
     */
    var multiSelect : Boolean = false

    inner class ActionModeCallback : ActionMode.Callback{
        /**
         * Starts true and is only set back to true, so resetModel runs every time the action mode
         * closes.
         */
        private var shouldResetRecyclerView = true
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {

            when(item?.itemId){
                R.id.menu_orderdown_category -> {
                    actionMode!!.finish()
                    // toggleSelection shows the order items only when exactly one category is
                    // selected, so index 0 is the category the user picked.
                    val model = homeAdapter.getSelectedModel()!![0]
                    OrderCategory(model, 1)
                    // Runs the whole onCreateView setup again after the reorder has been queued on
                    // io. This adds a second observer and a new adapter each time.
                    // setupDefaultCategory also asks the view model to create the default
                    // category again.
                    setupViewModel()
                    setupCategoryList()
                    setupAddCategoryDialog()
                    setupToolbar()
                    setupDefaultCategory()
                    setupActivationSwitch()
                }
                R.id.menu_orderup_category -> {
                    actionMode!!.finish()
                    val model = homeAdapter.getSelectedModel()!![0]
                    OrderCategory(model, 2)
                    setupViewModel()
                    setupCategoryList()
                    setupAddCategoryDialog()
                    setupToolbar()
                    setupDefaultCategory()
                    setupActivationSwitch()
                }
                R.id.menu_edit_category -> {
                    actionMode!!.finish()
                    val model = homeAdapter.getSelectedModel()!![0]
                    context?.let {
                        MaterialDialog(it).show {
                            negativeButton(res = R.string.label_cancel)
                            positiveButton(res = R.string.label_save)
                            title(res = R.string.label_edit_categories)
                            message(res = R.string.label_category_name)

                            // The current name is prefilled. On save, the same model object is
                            // renamed and stamped with a Joda long-format date before being
                            // written on io.
                            input(prefill = model.nama) { _, input ->
                                model.nama = input.toString()

                                model.updatedAt= DateTime.now().toString(DateTimeFormat.longDate())

                                updateCategory(model)

                            }
                        }
                    }
                }
                R.id.menu_delete_category -> {
                    // One selected category goes through deleteCategory, and two or more through
                    // deleteCategories.
                    if(homeAdapter.getSelectedModel()!!.size < 2) {
                        deleteCategory(homeAdapter.getSelectedModel()!!.get(0))
                        homeAdapter.getSelectedModel()!!.clear()
                    }else{
                        // toList takes a copy before clear() on the next line. The delete runs
                        // later on io, so passing the live list would let clear empty it first.
                        deleteCategories(homeAdapter.getSelectedModel()!!.toList())
                        homeAdapter.getSelectedModel()!!.clear()
                    }
                    // The toast appears as soon as the delete is queued, before the io thread has
                    // run it.
                    Toast.makeText(activity, "Category(ies) deleted ", Toast.LENGTH_LONG).show()
                    actionMode!!.finish()

                    setupViewModel()
                    setupCategoryList()
                    setupAddCategoryDialog()
                    setupToolbar()
                    setupDefaultCategory()
                    setupActivationSwitch()
                }
            }
            return false
        }

        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            mode?.menuInflater?.inflate(R.menu.action_home_menu, menu)
            // Returning true lets the action mode start with the inflated menu.
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode?) {
            if(shouldResetRecyclerView){
                homeAdapter.resetModel()
            }
            multiSelect = false
            actionMode = null
            shouldResetRecyclerView = true
        }

        /**
         * Returning false reports that the menu was not changed here.
         */
        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            return false
        }

    }

    /**
     * The visible menu follows the selection size. For example, selecting A and then B gives 2,
     * which hides edit and both order items; deselecting B gives 1, which shows them again;
     * deselecting A gives 0, which ends the action mode.
     */
    private fun toggleSelection(position: Int, name: String) {
        homeAdapter.toggleModelSelection(position)
        if (homeAdapter.getSelectedModel()!!.size == 0) {
            // Only reached while multiSelect is true, which onLongClick sets together with
            // actionMode.
            actionMode!!.finish()
        }else if(homeAdapter.getSelectedModel()!!.size > 1){
            actionMode?.menu?.findItem(R.id.menu_edit_category)?.isVisible = false
            actionMode?.menu?.findItem(R.id.menu_orderdown_category)?.isVisible = false
            actionMode?.menu?.findItem(R.id.menu_orderup_category)?.isVisible = false
        }
        else {
            actionMode?.menu?.findItem(R.id.menu_edit_category)?.isVisible = true
            actionMode?.menu?.findItem(R.id.menu_orderdown_category)?.isVisible = true
            actionMode?.menu?.findItem(R.id.menu_orderup_category)?.isVisible = true
        }
    }

}
