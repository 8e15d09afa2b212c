/*
 * One defect, mapped by Moshi from snake_case JSON keys; every field has a default, and only
 * dvirId and the repair flag can change.
 */
package com.sellero.driver.entities

import com.squareup.moshi.Json

data class Defect(
    @field:Json(name = "defect_id") val id: String = "",
    @field:Json(name = "dvir_id") var dvirId: String = "",
    @field:Json(name = "defect_code_id") val defectCodeId: String = "",
    @field:Json(name = "sub_defect_code_id") val subDefectCodeId: String = "",
    @field:Json(name = "name") val defectName: String = "",
    @field:Json(name = "sub_name") val subDefectName: String = "",
    @field:Json(name = "is_repair_approved") var isRepairApproved: Boolean = false) {

    fun repair() {
        isRepairApproved = true
    }

    /**
     * Only the name is returned, so any string form of a Defect shows just its name.
     */
    override fun toString() = defectName
}
