/*
 * Defines the Room database over eleven entity tables at schema version 4, with schema export on,
 * and exposes a single DAO through an abstract property.
 */
package com.sellero.driver.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.sellero.driver.Converters
import com.sellero.driver.dalladex.DallaDexApiKey
import com.sellero.driver.entities.Assignment
import com.sellero.driver.entities.Defect
import com.sellero.driver.entities.DefectCode
import com.sellero.driver.entities.Driver
import com.sellero.driver.entities.Dvir
import com.sellero.driver.entities.Message
import com.sellero.driver.entities.Ssid
import com.sellero.driver.entities.SubDefectCode
import com.sellero.driver.entities.User
import com.sellero.driver.entities.Vehicle

/**
 * Any bump to version needs a matching Migration, or Room cannot open an existing database. With
 * exportSchema on, the schema is written at build time when a schema location is configured.
 */
@Database(
    entities = [Message::class, Vehicle::class, Assignment::class, Dvir::class, Defect::class, DefectCode::class, SubDefectCode::class, Driver::class, Ssid::class, User::class, DallaDexApiKey::class],
    version = 4, exportSchema = true)
/**
 * Converters maps field types SQLite cannot store directly.
 */
@TypeConverters(Converters::class)
abstract class RoomDB : RoomDatabase() {

    /**
     * Room generates the body of this getter in the subclass it builds.
     */
    abstract val dao: RoomDao

}
