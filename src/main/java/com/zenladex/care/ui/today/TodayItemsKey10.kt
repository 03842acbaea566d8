/*
 * Maps a list index to key(items[index]); out-of-range indices throw.
 */
package com.zenladex.care.ui.today

class TodayItemsKey10(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
