/*
 * Maps any list item, including a null one, to null.
 */
package com.zenladex.care.ui.today

object TodayItemsNullKey13 : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
