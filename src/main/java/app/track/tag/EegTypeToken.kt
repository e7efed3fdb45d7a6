/*
 * Carries the full EEGData type so Gson can deserialize it in EegJsonConverter.
 */
package app.track.tag

import com.google.gson.reflect.TypeToken
import tech.velvivan.focusnow.domain.model.course.EEGData

class EegTypeToken : TypeToken<EEGData>()
