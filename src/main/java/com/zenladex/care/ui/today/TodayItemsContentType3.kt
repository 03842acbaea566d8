/*
 * Maps a list index to contentType(items[index]); an out-of-range index throws.
 */
package com.zenladex.care.ui.today

class TodayItemsContentType3(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
