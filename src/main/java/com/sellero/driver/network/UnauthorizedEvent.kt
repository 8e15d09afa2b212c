package com.sellero.driver.network

// UnauthorizedEvent is posted to the bus when the server
// answers with 401 or 403
class UnauthorizedEvent {}
