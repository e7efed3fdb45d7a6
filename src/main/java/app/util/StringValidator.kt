package app.util

/**
 * Checks of user input. Each check looks at the whole string, so leading or trailing blanks fail.
 */
object StringValidator {

    private val NUMERIC = Regex("^\\d+$")
    private val EMAIL = Regex("^[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$")
    // Mainland mobile numbers: 11 digits starting with 1 and a digit from 3 to 9.
    private val PHONE = Regex("^1[3-9]\\d{9}$")
    private val URL = Regex("^(https?|ftp)://[^\\s/$.?#][^\\s]*$", RegexOption.IGNORE_CASE)
    private val IP_PART = Regex("^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$")
    private val ALPHANUMERIC = Regex("^[A-Za-z0-9]+$")
    private val HEX_COLOR = Regex("^#([0-9A-Fa-f]{3}|[0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})$")
    private val VERIFY_CODE = Regex("^\\d{4,6}$")
    // 6 to 16 letters and digits.
    private val PASSWORD = Regex("^[A-Za-z0-9]{6,16}$")
    private val HAS_LETTER = Regex("[A-Za-z]")
    private val HAS_DIGIT = Regex("\\d")
    // 1 to 16 letters (any script), digits or underscores.
    private val NAME = Regex("^[\\p{L}\\d_]{1,16}$")

    fun isNumeric(x: String): Boolean = NUMERIC.matches(x)

    fun isEmail(x: String): Boolean = EMAIL.matches(x)

    fun isPhone(x: String): Boolean = PHONE.matches(x)

    fun isUrl(x: String): Boolean = URL.matches(x)

    fun isIpAddress(x: String): Boolean {
        val parts = x.split('.')
        return parts.size == 4 && parts.all { IP_PART.matches(it) }
    }

    fun isAlphanumeric(x: String): Boolean = ALPHANUMERIC.matches(x)

    fun isHexColor(x: String): Boolean = HEX_COLOR.matches(x)

    fun isVerifyCodeValid(code: String): Boolean = VERIFY_CODE.matches(code)

    fun isValidPassword(password: String): Boolean = PASSWORD.matches(password)

    /**
     * A valid password that mixes letters and digits.
     */
    fun isPasswordStrong(password: String): Boolean =
        isValidPassword(password) && HAS_LETTER.containsMatchIn(password) && HAS_DIGIT.containsMatchIn(password)

    fun isValidName(name: String): Boolean = NAME.matches(name)
}
