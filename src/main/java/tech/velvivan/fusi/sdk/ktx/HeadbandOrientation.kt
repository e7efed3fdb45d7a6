package tech.velvivan.fusi.sdk.ktx

/**
 * How the headband sits on the head, from the device's orientation code.
 */
enum class HeadbandOrientation(val code: Int) {
  UNKNOWN(0),
  UPRIGHT(1),
  UPSIDE_DOWN(2);

  companion object {
    fun fromInt(code: Int): HeadbandOrientation = values().firstOrNull { it.code == code } ?: UNKNOWN
  }
}
