package com.garriro.alma

/** Direcciones base del servidor. */
object Backend {
    /**
     * Base for HTTP requests; ws is the WebSocket base on the same host. The system properties
     * alma.backend.http and alma.backend.ws point both at another server (the tests' stand-in).
     */
    val http: String = System.getProperty("alma.backend.http") ?: "https://backend.example"
    val ws: String = System.getProperty("alma.backend.ws") ?: "wss://backend.example"
}
