/*
 * Stores train and homework records as JSON files in a trainRecord folder under the app's files
 * directory, one file per local id. The save extensions write a record with a Gson adapter picked
 * for its type. The load extensions first check the LocalTrainRecord's type code (1 for train, 2
 * for homework) and then read the file back. A record must have been saved under its localId
 * before it is loaded, because reading opens that file directly and fails if it is absent.
 */
package app.di

import app.context.AppUtils2
import app.cache.entity.LocalTrainRecord
import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import tech.velvivan.focusnow.train.model.HomeworkRecord
import tech.velvivan.focusnow.train.model.TrainRecord

fun recordFile(localId: String): File =
        File(AppUtils2.getApplication().filesDir, "trainRecord/$localId")

/**
 * T is reified so the Gson adapter matches the record type known where the call is made.
 */
private inline fun <reified T> T.writeJson(localId: String) {
    val adapter = Gson().getAdapter(T::class.java)
    val file = recordFile(localId)
    // Missing parent folders and the file are created on the first save; FileWriter then
    // truncates, so each save replaces the whole file.
    if (!file.exists()) {
        val parent = file.parentFile
        if (!parent.exists()) {
            parent.mkdirs()
        }
        file.createNewFile()
    }
    JsonWriter(FileWriter(file)).use {
        adapter.write(it, this)
    }
}

private inline fun <reified T> readJson(localId: String): T {
    val adapter = Gson().getAdapter(T::class.java)
    return FileReader(recordFile(localId)).use {
        adapter.read(JsonReader(it))
    }
}

fun LocalTrainRecord.loadHomework(): HomeworkRecord {
    // A type mismatch throws IllegalArgumentException before any file is opened.
    require(type == 2) { "type should be 2 current is $type" }
    return readJson(localId)
}

fun LocalTrainRecord.loadTrain(): TrainRecord {
    require(type == 1) { "type should be 1, current is $type" }
    return readJson(localId)
}

fun HomeworkRecord.saveHomework() {
    writeJson(localId)
}

fun TrainRecord.saveTrain() {
    writeJson(localId)
}
