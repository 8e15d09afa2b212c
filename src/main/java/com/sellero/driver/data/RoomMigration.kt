/*
 * Lists stepwise schema migrations covering versions 1 to 4, for use with Room's addMigrations so
 * upgraded installs keep their rows.
 */
package com.sellero.driver.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATIONS : Array<Migration> = arrayOf(
        object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE `DallaDexApiKey` (`key` TEXT NOT NULL, `id` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            }
        },
        object : Migration(2, 3){
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE `Vehicle` ADD cameraSerial TEXT")
            }
        },
        object : Migration(3, 4){
            override fun migrate(database: SupportSQLiteDatabase) {
                // SQLite needs a default when it adds a NOT NULL column, so existing users get an
                // empty orgId.
                database.execSQL("ALTER TABLE `User` ADD orgId TEXT NOT NULL default ''")
            }
        }
)
