/*
 * Ignores its item and always yields null as the key.
 */
package com.zenladex.care.ui.today

object TodayItemsNullKey9 : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
