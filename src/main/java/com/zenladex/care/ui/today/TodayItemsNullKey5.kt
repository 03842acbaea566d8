/*
 * Key function returning null for every item it is given.
 */
package com.zenladex.care.ui.today

object TodayItemsNullKey5 : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
