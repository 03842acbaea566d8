/*
 * Returns contentType(items[index]) for a list index; out-of-range indices throw.
 */
package com.zenladex.care.ui.today

class TodayItemsContentType15(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
