package com.garriro.alma

/** Direcciones base del servidor. */
object Backend {
    /**
     * Base for HTTP requests; ws is the WebSocket base on the same host.
     */
    val http: String = "https://backend.example"
    val ws: String = "wss://backend.example"
}
