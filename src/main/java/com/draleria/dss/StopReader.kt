/*
 * Stops the reader: cancels and awaits the reading job before closing the socket, clears both,
 * then reports the connection as down.
 */
package com.draleria.dss

import kotlinx.coroutines.cancelAndJoin

internal suspend fun stopReader(activity: LauncherActivity, wai: LauncherActivity.WebAppInterface) {
    activity.readingJob?.cancelAndJoin()
    activity.readingJob = null
    try {
        activity.socket?.close()
    } catch (e: Exception) {
    }
    activity.socket = null
    wai.updateReaderConnection(false, true)
}
