/*
 * Singleton-scoped Dagger component built from AppModule. Each inject overload fills the @Inject
 * members of one activity, fragment or helper type. A target has to call inject on itself, via
 * PopPaste.popPasteComponent, before it uses those members.
 */
package com.melmezo.clipboard.poptemplate.injection

import com.melmezo.clipboard.poptemplate.MainActivity
import com.melmezo.clipboard.poptemplate.util.ExportImportHelper
import com.melmezo.clipboard.poptemplate.view.home.HomeFragment
import com.melmezo.clipboard.poptemplate.view.notes.NotesAddFragment
import com.melmezo.clipboard.poptemplate.view.notes.NotesFragment
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(
    modules = [
        (AppModule::class)
    ]
)
interface AppComponent {
    fun inject(activity: MainActivity)
    fun inject(fragment: HomeFragment)
    fun inject(fragment: NotesAddFragment)
    fun inject(fragment: NotesFragment)
    fun inject(exportImportHelper: ExportImportHelper)
}
