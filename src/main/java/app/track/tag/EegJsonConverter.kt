/*
 * Lets Room keep an EEGData value in one text column by writing it out as Gson JSON and parsing it
 * back.
 */
package app.track.tag

import androidx.room.TypeConverter
import com.google.gson.Gson
import tech.velvivan.focusnow.domain.model.course.EEGData

class EegJsonConverter {
    @TypeConverter
    fun toJson2(eeg: EEGData): String = Gson().toJson(eeg)

    @TypeConverter
    fun fromJson2(value: String): EEGData = Gson().fromJson(value, EegTypeToken().type)
}
