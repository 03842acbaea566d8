/*
 * Ignores its argument and returns null for every item passed.
 */
package com.zenladex.care.ui.today

object TodayItemsNull9 : Function1<Any?, Void?> {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?) = null
}
