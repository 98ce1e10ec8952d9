package com.garriro.alma

import android.graphics.Bitmap

/** Un contacto de la agenda del teléfono. [sos] marca a un contacto como línea directa para llamadas de urgencia. */
data class Contact(val name: String, val phone: String, val photo: Bitmap?, val starred: Boolean = false, val sos: Boolean = false)
