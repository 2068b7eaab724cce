/*
 * Stores the user's UI language choice and applies it in one of two ways, depending on the
 * platform level. On API 33 and up, the system LocaleManager stores the choice and applies it
 * itself, so wrap passes contexts through unchanged. Below 33, a private shared-preferences entry
 * holds a BCP-47 tag. There, pick writes that tag, pushes it into the application context and the
 * process default locale, then recreates the activity. A context passed through wrap afterwards
 * carries the saved locale.
 */
package app.concat.editor.ui.settings

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import java.util.Locale

/**
 * The app-local UI language, picked in Settings.
 *
 * Below API 33 the choice is saved in shared preferences: [wrap] gives a base context
 * carrying the saved locale, and picking one recreates the activity. API 33+ uses
 * `LocaleManager`'s own per-app storage.
 */
internal object AppLanguage {
    private const val PREFS = "app.concat.editor.language"
    private const val KEY = "tag"

    /**
     * The picked locale's BCP-47 tag, or null for the system default. Reads the
     * `LocaleManager` state on API 33+ and the saved pref below it.
     */
    fun picked(context: Context): String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // An empty locale list means the system default and yields null. Otherwise only the first
        // entry's tag is returned, so a list of "fr-FR,en" gives "fr-FR".
        context.getSystemService(LocaleManager::class.java)
            .applicationLocales.takeIf { !it.isEmpty }?.get(0)?.toLanguageTag()
    } else {
        // A missing key reads as null, which is the same as the system default.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
    }

    /** Applies [tag] (null = system default); below API 33 this also recreates the activity. */
    fun pick(activity: Activity, tag: String?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // A null tag sets the empty list, which hands the app back to the system language.
            activity.getSystemService(LocaleManager::class.java).applicationLocales =
                if (tag == null) LocaleList.getEmptyLocaleList() else LocaleList.forLanguageTags(tag)
        } else {
            // Storing null through putString removes the key. apply() updates the in-memory map at
            // once, so chosenLocales in the next step already sees the new tag.
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, tag).apply()
            // Updates the application context too, not just the activity, so resources read from
            // it follow the pick before any recreation.
            apply(activity.applicationContext)
            // The activity's existing views keep their old strings until it is rebuilt.
            activity.recreate()
        }
    }

    /** Wraps a base context so it carries the saved locale. */
    fun wrap(base: Context): Context {
        // On API 33 and up the system already localizes contexts, so wrapping again would be
        // redundant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return base
        // With no saved tag the base context is returned untouched and follows the system.
        val locales = chosenLocales(base) ?: return base
        // Copies the configuration so the base context's own configuration is not mutated.
        val config = Configuration(base.resources.configuration)
        config.setLocales(locales)
        return base.createConfigurationContext(config)
    }

    private fun apply(context: Context) {
        // Picking null falls back to the system resources' locales, which undoes an earlier pick.
        val locales = chosenLocales(context) ?: Resources.getSystem().configuration.locales
        val chosen = locales[0]
        // The process default locale too.
        Locale.setDefault(chosen)
        val config = Configuration(context.resources.configuration)
        config.setLocales(locales)
        // Mutates the given context's resources in place rather than creating a new context.
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
    }

    private fun chosenLocales(context: Context): LocaleList? {
        // A saved tag such as "pt-BR" becomes a one-entry LocaleList.
        val tag = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
            ?: return null
        return LocaleList.forLanguageTags(tag)
    }
}
