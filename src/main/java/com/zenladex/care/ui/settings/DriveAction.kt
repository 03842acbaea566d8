package com.zenladex.care.ui.settings

/**
 * Private, so only code in this file can use these two actions.
 */
private enum class DriveAction { CONNECT, RESTORE }
