/*
 * Derives wearing, contact and recording-ready flags from HeadbandManager's status.
 */
package app.headband

import tech.velvivan.fusi.sdk.ktx.HeadbandStatus

val HeadbandManager.isWearing: Boolean get() = connectedStatus.isAboveNoContact

/**
 * Uses enum declaration order: NO_CONTACT and every later status count.
 */
val HeadbandStatus.isAboveNoContact: Boolean get() = this >= HeadbandStatus.NO_CONTACT

val HeadbandManager.isContacted: Boolean get() = connectedStatus.isStatusContacted

val HeadbandStatus.isStatusContacted: Boolean get() = this.compareTo(HeadbandStatus.CONTACTED) == 0

/**
 * Also needs isStreaming, the low-battery flag, to be false.
 */
val HeadbandManager.isReadyToRecord: Boolean get() = connectedStatus.isStatusContacted && !isStreaming
