/*
 * Key function that maps every item, null included, to null.
 */
package com.zenladex.care.ui.today

object TodayItemsNullKey1 : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
