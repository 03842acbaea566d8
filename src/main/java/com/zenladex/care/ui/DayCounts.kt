/*
 * Holds two per-day integer counts, each defaulting to zero when omitted.
 */
package com.zenladex.care.ui

data class DayCounts(val planChange: Int = 0, val addonCancel: Int = 0)
