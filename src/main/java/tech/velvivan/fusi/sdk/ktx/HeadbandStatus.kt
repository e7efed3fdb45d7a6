package tech.velvivan.fusi.sdk.ktx

/**
 * State of a headband, in order: callers compare with >= NO_CONTACT for "connected".
 */
enum class HeadbandStatus {
  DISCONNECTED,
  CONNECTING,
  NO_CONTACT,
  CONTACTING,
  CONTACTED
}
