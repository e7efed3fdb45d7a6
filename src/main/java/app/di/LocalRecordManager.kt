/*
 * Keeps finished training and homework sessions in a Room table until they reach the server, then
 * uploads and removes them. The save calls store the record through its own save method and insert
 * a row tagged type 1 or 2 inside one transaction, skipping sessions with no attention data.
 * uploadRecord walks every stored row on the IO dispatcher. For each row, doUpload claims any
 * pending reward, sends the record to the matching API, and deletes the row and its file only
 * after the send returns. All work runs in GlobalScope, so callers get no result except the Job
 * returned by uploadRecord.
 */
package app.di

import app.common2.AppConfig as DeviceConstant
import app.track.tag.UserDbProvider
import app.cache.entity.LocalTrainRecord
import q.a.b.i.deviceinfo.DeviceInfo
import app.media.player.LocationUtil.getLocationCoordinates
import app.network.api.HomeworkApi
import app.network.api.TrainingApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.context.GlobalContext
import tech.velvivan.focusnow.core.room.UserDatabase
import tech.velvivan.focusnow.train.model.HomeworkRecord
import tech.velvivan.focusnow.train.model.TrainRecord
import timber.log.Timber
import java.util.Calendar

/**
 * Room 数据库存储本地记录
 *
 */
object LocalRecordManager {

    /**
     * Holds the most recent upload run; only uploadRecord assigns it, so callers can watch or join
     * it but never replace it.
     */
    var uploadJob: Job? = null
        private set

    private fun openDatabase(): UserDatabase = UserDbProvider.getDatabase()

    /**
     * Runs on the default dispatcher without blocking the caller; the row and the record's file
     * are removed inside one database transaction.
     */
    fun removeRecord(id: String) {
        GlobalScope.launch {
            openDatabase().runInTransaction {
                openDatabase().recordDao().delete(id)
                recordFile(id).delete()
                Timber.d("remove local record success")
            }
        }
    }

    fun saveTrainRecord(record: TrainRecord, shouldReward: Boolean) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                Timber.i("save record $record")
                // A session without attention samples is only logged and never stored, so it can
                // never be uploaded later.
                if (record.eeg.attentionData.isNotEmpty()) {
                    // The record's own save and the row insert share one transaction, so a throw
                    // from either rolls back the insert; the error is then caught below and only
                    // logged.
                    openDatabase().runInTransaction {
                        record.saveTrain()
                        openDatabase().recordDao()
                            .insert(
                                LocalTrainRecord(
                                    localId = record.localId,
                                    type = 1,
                                    shouldReward = shouldReward,
                                    localCreated = record.localCreated
                                )
                            )
                    }
                } else {
                    Timber.i("attention list is empty")
                }
            } catch (e: Throwable) {
                Timber.e(e, "save record error")
            }
        }
    }

    fun saveHomeworkRecord(record: HomeworkRecord, shouldReward: Boolean) {

        GlobalScope.launch(Dispatchers.IO) {
            try {
                Timber.i("save record $record")
                if (record.eeg.attentionData.isNotEmpty()) {
                    openDatabase().runInTransaction {
                        record.saveHomework()
                        // Type 2 marks a homework session, which doUpload routes to HomeworkApi
                        // together with location coordinates.
                        openDatabase().recordDao()
                            .insert(
                                LocalTrainRecord(
                                    record.localId,
                                    2,
                                    record.localCreated,
                                    shouldReward
                                )
                            )
                        Timber.d("insertOrUpdate record success")
                    }
                } else {
                    Timber.i("attention list is empty")
                }

            } catch (e: Throwable) {
                Timber.e(e, "save record error")
            }
        }
    }

    fun uploadRecord(): Job? {
        // A new run starts only when there is none yet or the last one has finished or been
        // cancelled; a second call while a run is active returns that same Job.
        if (uploadJob == null || uploadJob?.isActive != true) {
            uploadJob = GlobalScope.launch(Dispatchers.IO) {
                Timber.d("check record to upload")
                val currentTimeMill = System.currentTimeMillis()
                val instance = Calendar.getInstance()
                val year = instance.get(Calendar.YEAR)
                val month = instance.get(Calendar.MONTH)
                val todayOfMonth = instance.get(Calendar.DAY_OF_MONTH)
                instance.set(year, month, todayOfMonth, 0, 0, 0)
                val today = instance.time.time

                Timber.d("current time $currentTimeMill today $today")

                // every stored record, also one from an earlier day whose upload failed
                val toUpload = openDatabase().recordDao().getAll()
                Timber.d("upload record size ${toUpload.size}")
                // Records upload one after another; doUpload catches its own errors, so one failed
                // record does not stop the rest and stays in the table for the next run.
                toUpload.forEach {
                    doUpload(it)
                }
            }
        } else {
            Timber.d("report uploading")
        }
        return uploadJob
    }


    /**
     * Sends one stored record and deletes it only on success; any throwable is logged and leaves
     * the row in place for a later run.
     */
    private suspend fun doUpload(localTrainRecord: LocalTrainRecord) {
        var award = 0
        // The reward is claimed before the upload. On success the row is written back with the
        // flag false, so a retry of this row does not claim it again. The granted amount, say 5,
        // is added to the record's award before sending.
        if (localTrainRecord.shouldReward == true) {
            try {
                val data = RewardHelper.transaction("TRAINING_ST_COMPL").value
                award = data
                localTrainRecord.shouldReward = false
                openDatabase().recordDao().insert(localTrainRecord)
                Timber.d("done reward $data")
            } catch (e: Throwable) {
                Timber.e(e, "re upload reward error")
            }
        }
        try {
            // A type other than 1 or 2 sends nothing but still falls through to the deletes below,
            // so such a row is dropped.
            when (localTrainRecord.type) {
                1 -> {
                    val add = GlobalContext.get().get<TrainingApi>()
                    val record = localTrainRecord.loadTrain()
                    record.award += award
                    add.addTrainRecord(
                        DeviceConstant.getAuthorizationHeader(),
                        DeviceInfo.getAppVersion(),
                        record
                    )
                }
                2 -> {
                    val add = GlobalContext.get().get<HomeworkApi>()
                    val record = localTrainRecord.loadHomework()
                    record.award += award
                    // Homework uploads also carry the first and second location coordinates, each
                    // converted to a string.
                    val locationCoordinates = getLocationCoordinates()
                    add.addHomeworkRecord(
                        DeviceConstant.getAuthorizationHeader(),
                        DeviceInfo.getAppVersion(),
                        record,
                        locationCoordinates.first.toString(),
                        locationCoordinates.second.toString()
                    )
                }
            }
            Timber.d("uploaded record $localTrainRecord")

            // Row and file are removed only once the API call has returned without throwing.
            openDatabase().recordDao().deleteRecord(localTrainRecord)
            recordFile(localTrainRecord.localId).delete()
        } catch (e: Throwable) {
            Timber.e(e)
        }
    }

}
