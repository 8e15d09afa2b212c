/*
 * Declares an empty class with no properties or behavior.
 */
package com.sellero.driver.entities

class Trip
