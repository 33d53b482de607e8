package pl.telnenex.ui

import android.content.Context

/** Resolves string resources through the given context. */
internal class UiStrings(private val context: Context) {
    /**
     * Arguments fill the resource's format placeholders in order.
     */
    operator fun invoke(id: Int, vararg args: Any): String = context.getString(id, *args)
}
