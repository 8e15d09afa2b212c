package com.sellero.driver.dvir

import com.sellero.driver.Presenter
import com.sellero.driver.Spriggan
import com.sellero.driver.data.DatabaseAccessObject
import com.sellero.driver.entities.Defect
import com.sellero.driver.entities.Dvir
import com.sellero.driver.network.DvirService
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The DVIR form: loadDvir fills it when bound; the chosen defects and notes are sent as a new
 * DVIR, which is stored as the server returns it.
 */
class CreateDvirPresenter @Inject constructor(
        val dao: DatabaseAccessObject,
        val service: DvirService
) : Presenter<CreateDvirView>() {

    /**
     * When the form was filled; the new DVIR's start date.
     */
    var startDate = Date()

    /**
     * The bound view, or null while none is bound.
     */
    val view: CreateDvirView?
        get() = view()

    override fun onBind() {
        launch { loadDvir(this@CreateDvirPresenter) }
    }

    /**
     * An unsafe DVIR needs at least one defect. A safe pre-trip is followed by a post-trip, any
     * other DVIR by a pre-trip, as the form's header says.
     */
    fun prepareDvir(notes: String, safe: Boolean, defects: List<Defect>) {
        if (!safe && defects.isEmpty()) {
            view?.promptDefects()
            return
        }
        view?.showLoading(true)
        launch {
            val vehicle = dao.getAssignedVehicle()
            val last = dao.getMostRecentDvir()
            val dvir = Dvir().apply {
                vehicleId = vehicle?.id ?: ""
                createdBy = dao.getUser()?.getFullName() ?: "Unknown Driver"
                isSafe = safe
                isPreTrip = !(last != null && last.isPreTrip && last.isSafe)
                startDate = this@CreateDvirPresenter.startDate
                endDate = Date()
                odometer = vehicle?.odometer ?: ""
                inspectionNotes = notes
                this.defects = defects.toList()
            }
            val s = Spriggan.transactionStart("CreateDvirService", "Context", "CreateDvir")
            try {
                val response = service.createDvir(dvir).await()
                if (!response.isSuccessful) throw Exception("${response.code()}: ${response.message()}")
                Spriggan.transactionStop(s)
                dao.putDvir(response.body()!!)
                view?.onDvirCompleted()
            } catch (e: Exception) {
                Spriggan.transactionCancel(s, e.message)
                Timber.e(e)
                view?.showLoading(false)
                view?.showError("There was a problem. Please ensure network connectivity and try again.")
            }
        }
    }

    /**
     * A tap on a sub-code adds its defect, or removes it when it is already listed.
     */
    fun onSubDefectCodeClicked(defect: Defect) {
        val view = view ?: return
        if (view.hasDefect(defect)) {
            onDefectRemoved(defect)
        } else {
            view.addDefect(defect)
            view.activateCode(defect.defectCodeId, defect.subDefectCodeId)
        }
    }

    fun onDefectRemoved(defect: Defect) {
        view?.removeDefect(defect)
        view?.deactivateCode(defect.defectCodeId, defect.subDefectCodeId)
    }
}
