/*
 * Models a sub-defect code that Moshi reads, linked to its parent by an integer defect code id,
 * with every setter private. equals and hashCode compare the same four fields, so equal values
 * match in sets and maps.
 */
package com.sellero.driver.entities

import com.squareup.moshi.Json

class SubDefectCode {
    @field:Json(name = "sub_defect_code_id")
    var id: String = ""
        private set
    @field:Json(name = "defect_code_id")
    var parentDefectCode: Int = 0
        private set
    var name: String = ""
        private set
    @field:Json(name = "code_type")
    var codeType: String = ""
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SubDefectCode) return false

        if (id != other.id) return false
        if (parentDefectCode != other.parentDefectCode) return false
        if (name != other.name) return false
        return codeType == other.codeType
    }

    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        // The Int parent id is added directly, since it serves as its own hash.
        result = 31 * result + parentDefectCode
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (codeType?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "SubDefectCode(id=$id, parentDefectCode=$parentDefectCode, name=$name, codeType=$codeType)"
    }
}
