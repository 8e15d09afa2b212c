/*
 * Declares suspending storage operations for the user, the assigned vehicle, assignments,
 * messages, an API key, defect codes, DVIRs and SSIDs. Implementers must also supply close from
 * Closeable, and every other call must run inside a coroutine.
 */
package com.sellero.driver.data

import com.sellero.driver.entities.Assignment
import com.sellero.driver.entities.DefectCode
import com.sellero.driver.entities.Dvir
import com.sellero.driver.entities.Message
import com.sellero.driver.entities.Ssid
import com.sellero.driver.entities.User
import com.sellero.driver.entities.Vehicle

import java.io.Closeable

interface DatabaseAccessObject: Closeable {

    suspend fun getUser() : User?

    suspend fun saveUser(user: User)

    suspend fun getAssignedVehicle() : Vehicle?

    suspend fun assignVehicle(vehicle: Vehicle)

    /**
     * Takes no argument, which matches the single nullable result of getAssignedVehicle.
     */
    suspend fun unassignVehicle()

    suspend fun getRecentAssignments() : List<Assignment>

    suspend fun putAssignments(assignments: Collection<Assignment>)

    suspend fun putMessage(message: Message)

    suspend fun putMessages(messages: List<Message>)

    suspend fun getAllMessages() : List<Message>

    suspend fun updateMessageByReferenceId(message: Message)

    suspend fun getLmApiKey() : String?

    suspend fun putLmApiKey(key: String)

    suspend fun putDefectCodes(defectCodes: List<DefectCode>)

    /**
     * The result is nullable, so callers must handle the case where no DVIR is stored.
     */
    suspend fun getMostRecentDvir() : Dvir?

    suspend fun putDvir(dvir: Dvir?)

    suspend fun getAllSsids() : List<Ssid>

    suspend fun clear()
}
