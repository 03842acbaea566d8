/*
 * Returns null for every item, ignoring whatever argument it gets.
 */
package com.zenladex.care.ui.today

object TodayItemsNull5 : Function1<Any?, Void?> {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?) = null
}
