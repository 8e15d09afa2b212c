/*
 * A defect code and its sub-codes, acting as an expandable-list parent that starts collapsed and
 * lists its children sorted by name.
 */
package com.sellero.driver.entities

import com.bignerdranch.expandablerecyclerview.model.Parent
import com.squareup.moshi.Json

data class DefectCode(
    @field:Json(name = "defect_code_id")
    val id: String,
    val name: String,
    @field:Json(name = "code_type")
    val codeType: String,
    @field:Json(name = "sub_codes")
    val subDefectCodes: List<SubDefectCode>) : Parent<SubDefectCode>, Comparable<DefectCode> {

    override fun getChildList() = subDefectCodes.sortedBy { it.name }

    /**
     * Codes sort by name alone, in String's case-sensitive order.
     */
    override fun compareTo(other: DefectCode) = name.compareTo(other.name)

    override fun isInitiallyExpanded() = false
}
