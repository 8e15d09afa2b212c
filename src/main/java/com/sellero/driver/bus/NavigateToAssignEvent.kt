/*
 * An empty marker class with no data; its type alone carries the signal.
 */
package com.sellero.driver.bus

class NavigateToAssignEvent()
