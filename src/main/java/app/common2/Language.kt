package app.common2

import java.util.Locale

/** True while the phone's language is English; read on each use. */
val isLangEng: Boolean
    get() = "en" == Locale.getDefault().language
