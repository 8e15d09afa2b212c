package com.sellero.driver.dvir

import com.sellero.driver.entities.Defect
import com.sellero.driver.entities.DefectCode

/**
 * Presenters hold it as nullable, so calls are skipped while no view is bound.
 */
interface CreateDvirView {

    fun showLoading(isLoading: Boolean)

    fun showError(message: String)

    /**
     * Populates the vehicle defect codes.
     *
     * @param defectCodes the vehicle defect codes that should be displayed
     */
    fun populateDefectCodes(defectCodes: List<DefectCode>)

    /**
     * Populates the defect list.
     *
     * @param defects The defects that the user has entered
     */
    fun populateDefects(defects: List<Defect>)

    /**
     * Populates the header with the vehicle and the type of DVIR.
     *
     * @param vehicle the name of the vehicle
     * @param description a textual description of the type of DVIR
     */
    fun populateHeader(vehicle: String, description: String)

    /**
     * The id pair names a code and sub-code; loadDvir marks each unrepaired defect of the last
     * DVIR.
     */
    fun activateCode(defectCodeId: String, subDefectCodeId: String)

    /**
     * Undoes activateCode for the same id pair.
     */
    fun deactivateCode(defectCodeId: String, subDefectCodeId: String)



    /**
     * Determines whether the defect is already present in the list.
     *
     * @param defect the [Defect] that should be checked
     * @return true if the [Defect] is already present in the list of defects and false otherwise
     */
    fun hasDefect(defect: Defect): Boolean

    /**
     * Adds a [Defect] to the list of defects
     *
     * @param defect a [Defect] to the defect present list
     */
    fun addDefect(defect: Defect)

    /**
     * Removes a [Defect] from the list of defects
     *
     * @param defect the [Defect] that is to be removed
     */
    fun removeDefect(defect: Defect)


    /**
     * The command to be executed when the user wishes to submit their Dvir
     */
    fun onDvirCompleted()

    /**
     * Prompts the user to choose a defect
     */
    fun promptDefects()



}
