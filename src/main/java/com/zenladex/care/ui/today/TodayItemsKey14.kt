/*
 * Returns key(items[index]) for a list index; bad indices throw.
 */
package com.zenladex.care.ui.today

class TodayItemsKey14(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
