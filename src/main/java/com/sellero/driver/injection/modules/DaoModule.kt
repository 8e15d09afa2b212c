/*
 * Builds the app's single Room database and exposes only its DAO to the graph.
 */
package com.sellero.driver.injection.modules

import android.content.Context

import androidx.room.Room

import com.sellero.driver.data.DatabaseAccessObject
import com.sellero.driver.data.MIGRATIONS
import com.sellero.driver.data.RoomDB

import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module(includes = [ApplicationModule::class])
class DaoModule(private val context: Context) {

    @Provides
    @Singleton
    fun daoProvider(): DatabaseAccessObject {
        // The database file is named "gpsi", and without a destructive fallback Room fails when it
        // opens a schema version that no migration in MIGRATIONS covers.
        return Room.databaseBuilder(context, RoomDB::class.java, "gpsi")
                .addMigrations(*MIGRATIONS)
                .build().dao
    }
}
