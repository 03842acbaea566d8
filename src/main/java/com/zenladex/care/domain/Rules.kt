package com.zenladex.care.domain

/** Map a [Period] subtype to its stored type string ("MONTHS"/"DAYS"). */
val Period.type: String
    get() = if (this is Period.Months) Period.TYPE_MONTHS else Period.TYPE_DAYS
