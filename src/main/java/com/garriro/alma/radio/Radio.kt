/*
 * Defines a fixed, ordered list of stations; each url points to an MP3 stream that a RadioPlayer
 * can play.
 */
package com.garriro.alma.radio

val stations = listOf(
    RadioStation("Catalunya Ràdio", "Notícies i magazins", "https://shoutcast.ccma.cat/ccma/catalunyaradio.mp3"),
    RadioStation("Catalunya Informació", "Notícies tot el dia", "https://shoutcast.ccma.cat/ccma/catalunyainformacio.mp3"),
    RadioStation("Catalunya Música", "Música clàssica", "https://shoutcast.ccma.cat/ccma/catalunyamusica.mp3"),
    RadioStation("iCat", "Música i cultura", "https://shoutcast.ccma.cat/ccma/icat.mp3"),
)
