package org.daldanex.ncd.sync_agent.workManager

import timber.log.Timber

/**
 * Debug log of this text through Timber, as the sync workers log elsewhere (PullWorker).
 */
fun String.d() = Timber.d(this)
