/*
 * Keeps the driver's user, assigned vehicle, assignment history, inspection reports (Dvir) with
 * their defects, defect codes, messages, Wi-Fi SSIDs and an API key in a local Room database. Room
 * generates the abstract annotated queries; the suspend overrides of DatabaseAccessObject compose
 * them. Each override runs the blocking queries inside `async` on this object's own scope and
 * awaits the result, so callers suspend instead of blocking. The class holds no state of its own
 * except the Job; everything else is shared through the database tables.
 */
package com.sellero.driver.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

import com.sellero.driver.entities.Assignment
import com.sellero.driver.entities.Defect
import com.sellero.driver.entities.DefectCode
import com.sellero.driver.entities.Dvir
import com.sellero.driver.entities.Message
import com.sellero.driver.entities.Ssid
import com.sellero.driver.entities.SubDefectCode
import com.sellero.driver.entities.User
import com.sellero.driver.entities.Vehicle
import com.sellero.driver.dalladex.DallaDexApiKey

import java.util.Date

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async

@Dao
abstract class RoomDao : DatabaseAccessObject, CoroutineScope {
    /**
     * Parent of every `async` block below; joined with Dispatchers.IO so the blocking Room calls
     * run off the caller's thread.
     */
    private val job = Job()

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO

    /**
     * REPLACE overwrites a user with the same primary key instead of throwing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertUser(user: User)

    @Query("DELETE FROM User")
    abstract fun deleteAllUsers()

    /**
     * Uses Room's default ABORT strategy, so inserting a vehicle whose key already exists throws;
     * assignVehicle empties the table first.
     */
    @Insert
    abstract fun insertVehicle(vehicle: Vehicle)

    @Query("DELETE FROM Vehicle")
    abstract fun deleteAllVehicles()

    @Insert
    abstract fun insertVehicleAssignment(assignment: Assignment)

    @Query("DELETE FROM Assignment")
    abstract fun deleteAllVehicleAssignments()

    @Query("DELETE FROM Dvir")
    abstract fun deleteAllDvirs()

    @Query("DELETE FROM Defect")
    abstract fun deleteAllDefects()

    @Query("DELETE FROM SubDefectCode")
    abstract fun deleteAllSubCodes()

    @Query("DELETE FROM DefectCode")
    abstract fun deleteAllDefectCodes()

    @Query("DELETE FROM Message")
    abstract fun deleteAllMessages()

    @Query("DELETE FROM DallaDexApiKey")
    abstract fun deleteAllLmApiKey()

    /**
     * LIMIT 1 with no ORDER BY: only one row is expected, and if there are more, the one returned
     * is not defined.
     */
    @Query("SELECT * FROM User LIMIT 1")
    abstract fun selectUser(): User?

    @Query("SELECT * FROM Vehicle LIMIT 1")
    abstract fun selectAssignedVehicle(): Vehicle?

    @Query("SELECT * FROM Assignment ORDER BY date DESC")
    abstract fun selectVehicleAssignments(): List<Assignment>

    @Query("SELECT * FROM Dvir")
    abstract fun selectDvirs(): List<Dvir>

    @Query("SELECT * FROM Ssid")
    abstract fun selectSsids(): List<Ssid>

    @Query("SELECT * FROM Message ORDER BY createdDate DESC")
    abstract fun selectMessages(): List<Message>

    /**
     * Defects link to a Dvir only through dvirId, which putDvir fills in before inserting them.
     */
    @Query("SELECT * FROM Defect WHERE dvirId = :dvirId")
    abstract fun selectDefectsByDvir(dvirId: String): List<Defect>

    @Query("SELECT * FROM DallaDexApiKey LIMIT 1")
    abstract fun selectLmApiKey(): DallaDexApiKey?

    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertLmApiKey(lmApiKey: DallaDexApiKey)

    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertDvir(dvir: Dvir)

    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertDefects(defects: List<Defect>)

    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertDefectCodes(defectCodes: List<DefectCode>)

    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertSubCodes(subCodes: List<SubDefectCode>)

    /**
     * Default ABORT strategy, so a duplicate key throws here, whereas insertMessages replaces the
     * row.
     */
    @Transaction
    @Insert
    abstract fun insertMessage(message: Message)

    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertMessages(message: List<Message>)

    /**
     * Rows match on referenceId, not on the primary key: every row with that referenceId gets the
     * new values, and nothing changes if no row matches.
     */
    @Query("UPDATE Message SET messageId = :messageId, sent = :sent, couldNotSend = :couldNotSend WHERE referenceId = :referenceId")
    abstract fun updateMessageIdByRefId(referenceId: String, messageId: String?, sent: Boolean, couldNotSend: Boolean)

    override suspend fun updateMessageByReferenceId(message: Message) = async {
        updateMessageIdByRefId(message.referenceId, message.messageId, message.sent, message.couldNotSend)
    }.await()

    override suspend fun clear() = async {
        deleteAllDefectCodes()
        deleteAllDefects()
        deleteAllDvirs()
        deleteAllMessages()
        deleteAllSubCodes()
        deleteAllUsers()
        deleteAllVehicleAssignments()
        deleteAllVehicles()
        deleteAllLmApiKey()
    }.await()

    /**
     * Keeps at most one Vehicle row, so selectAssignedVehicle returns this one. It also logs an
     * Assignment stamped with the current time, the flag true and the vehicle label.
     */
    override suspend fun assignVehicle(vehicle: Vehicle) = async {
        deleteAllVehicles()

        insertVehicle(vehicle)
        insertVehicleAssignment(Assignment(
            Date(),
            true,
            vehicle.label
        ))
    }.await()

    override suspend fun unassignVehicle() = async {
        deleteAllVehicles()
    }.await()

    override suspend fun getUser(): User? = async { selectUser() }.await()

    /**
     * The embedded vehicle goes in with the ABORT strategy; if that key is already stored, the
     * insert throws after the user row has been written.
     */
    override suspend fun saveUser(user: User) {
        async {
            insertUser(user)
            user.vehicle?.let {
                insertVehicle(it)
            }
        }.await()
    }

    override suspend fun getAssignedVehicle(): Vehicle? = async { selectAssignedVehicle() }.await()

    /**
     * A null dvir does nothing. The Dvir is inserted first; then each defect's dvirId is set on
     * the caller's own objects, which selectDefectsByDvir relies on.
     */
    override suspend fun putDvir(dvir: Dvir?) {
        async {
            dvir?.let {
                insertDvir(it)
                it.defects.forEach { d -> d.dvirId = it.id }
                insertDefects(it.defects)
            }
        }.await()
    }

    override suspend fun getRecentAssignments() = async { selectVehicleAssignments() }.await()

    /**
     * Example: stored Dvirs (vehicle A, t1), (A, t2 > t1) and (B, t3), with A assigned, return the
     * (A, t2) report with its defects loaded. The result is null when there are no Dvirs or none
     * for the assigned vehicle.
     */
    override suspend fun getMostRecentDvir(): Dvir? = async {
        val allDvirs = selectDvirs()
        if (allDvirs.isEmpty()) {
            return@async null
        }
        val filteredDvirs = allDvirs.filter {
            // Runs a nested `async` query for each Dvir; with no vehicle assigned, only Dvirs
            // whose vehicleId is null match.
            it.vehicleId == getAssignedVehicle()?.id
        }
        return@async if (filteredDvirs.isEmpty()) {
            null
        } else {
            // The sort is stable, so on equal startDate the first in query order wins.
            val mostRecent = filteredDvirs.sortedByDescending { a -> a.startDate }[0]

            mostRecent.apply {
                defects = selectDefectsByDvir(id)
            }
        }
    }.await()

    override suspend fun getLmApiKey(): String? = async { selectLmApiKey()?.key }.await()

    override suspend fun getAllMessages(): List<Message> = async { selectMessages() }.await()

    override suspend fun getAllSsids(): List<Ssid> = async { selectSsids() }.await()

    override suspend fun putLmApiKey(key: String) = async {
        insertLmApiKey(DallaDexApiKey(key))
    }.await()

    override suspend fun putMessages(messages: List<Message>) = async {
        insertMessages(messages)
    }.await()

    override suspend fun putMessage(message: Message) = async {
        insertMessage(message)
    }.await()

    /**
     * Codes go in before their sub-codes; each code's list is written in its own transactional
     * insert.
     */
    override suspend fun putDefectCodes(defectCodes: List<DefectCode>) = async {
        insertDefectCodes(defectCodes)
        defectCodes.forEach {
            insertSubCodes(it.subDefectCodes)
        }
    }.await()

    /**
     * Only assignments strictly newer than the newest stored one are inserted, or all of them if
     * the table is empty. Example: stored newest 10:00, incoming 9:00, 10:00 and 11:00, so only
     * 11:00 is inserted.
     */
    override suspend fun putAssignments(assignments: Collection<Assignment>) {
        async {
            // The query already returns rows newest first; the sort picks the newest.
            val mostRecentAssignment = selectVehicleAssignments().let {
                if (it.isEmpty()) {
                    return@let null
                }

                it.sortedByDescending { a -> a.date }[0]
            }

            val assignmentsToInsert = mostRecentAssignment?.let {
                assignments.filter { i -> i.date > it.date }
            } ?: assignments

            assignmentsToInsert.forEach {
                insertVehicleAssignment(it)
            }
        }.await()
    }

    /**
     * Does nothing: the Job is not cancelled and the database is not closed here.
     */
    override fun close() {
    }
}
