/*
 * Names the three carriers; label is display text, e.g. LGU shows "LGU+".
 */
package com.zenladex.care.domain

enum class Carrier(val label: String) {
    SKT("SKT"),
    KT("KT"),
    LGU("LGU+"),
}
