/*
 * Lists voice call states, with open true only for REQUESTED and CALLING.
 */
package com.zenladex.care.domain

enum class VoiceStatus {
    REQUESTED, CALLING, DONE, FAILED, NO_POINTS, ERROR;

    val open: Boolean
        get() = this == REQUESTED || this == CALLING

    companion object {
        /**
         * Names that match no entry exactly fall back to ERROR.
         */
        fun of(name: String): VoiceStatus =
            entries.firstOrNull { it.name == name } ?: ERROR
    }
}
