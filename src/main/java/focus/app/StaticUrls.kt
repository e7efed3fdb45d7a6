/*
 * Reads the static base URL once, when the object is first used.
 */
package focus.app

object StaticUrls {
  val staticUrl = AppConfig.getStaticBaseUrl()
}
