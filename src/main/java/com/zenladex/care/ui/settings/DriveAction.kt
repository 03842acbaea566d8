package com.zenladex.care.ui.settings

/**
 * The two flows of DriveBackupCard, visible to the package.
 */
enum class DriveAction { CONNECT, RESTORE }
