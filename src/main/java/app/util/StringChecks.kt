/*
 * Offers string checks as companion functions that pass their argument unchanged to
 * StringValidator and return its answer. isVerifyCode forwards to isVerifyCodeValid, and every
 * other check forwards to the method with its own name.
 */
package app.util

class StringChecks {
    companion object{
        fun isNumeric(x: String): Boolean{
            return StringValidator.isNumeric(x)
        }
        fun isEmail(x: String): Boolean{
            return StringValidator.isEmail(x)
        }
        fun isPhone(x: String): Boolean{
            return StringValidator.isPhone(x)
        }
        fun isUrl(x: String): Boolean{
            return StringValidator.isUrl(x)
        }
        fun isIpAddress(x: String): Boolean{
            return StringValidator.isIpAddress(x)
        }
        fun isAlphanumeric(x: String): Boolean{
            return StringValidator.isAlphanumeric(x)
        }
        fun isHexColor(x: String): Boolean{
            return StringValidator.isHexColor(x)
        }
        fun isValidPassword(x: String): Boolean{
            return StringValidator.isValidPassword(x)
        }
        /**
         * Alias of isValidPassword, as isPhoneNum is of isPhone: both pairs call the same
         * validator method.
         */
        fun isPasswordValid(x: String): Boolean{
            return StringValidator.isValidPassword(x)
        }
        fun isVerifyCode(x: String): Boolean{
            return StringValidator.isVerifyCodeValid(x)
        }
        fun isPhoneNum(x: String): Boolean{
            return StringValidator.isPhone(x)
        }
    }
}
