package com.zenladex.care.ui.today

/** items 기본 contentType — 항상 null. */
object TodayItemsNull1 : Function1<Any?, Void?> {
    /**
     * The item is ignored, so every row gets the same null content type.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?) = null
}
