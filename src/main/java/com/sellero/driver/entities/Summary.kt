/*
 * Holds distance, mpg, trip and hour figures as nullable strings, settable only inside the class.
 */
package com.sellero.driver.entities

import com.squareup.moshi.Json

class Summary {
    @field:Json(name = "distance_driven")
    var distanceDriven: String? = null
        private set
    var mpg: String? = null
        private set
    var trips: String? = null
        private set
    var hours: String? = null
        private set
}
