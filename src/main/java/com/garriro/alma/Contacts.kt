/*
 * Reads phone contacts through the ContentResolver and turns them into Contact values with decoded
 * photos. loadAll walks one sorted query over phone rows and keeps only the first row for each
 * contact ID. displayName and photoFor each run their own PhoneLookup query through lookup, so
 * asking for both costs two queries. Every photo, from either path, is decoded through loadPhoto
 * with the same pixel cap.
 */
package com.garriro.alma

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.PhoneLookup

/**
 * Contactos del dispositivo.
 */
object Contacts {

  // Lado máximo, en píxeles, al que se decodifican las fotos de los contactos.
  private const val STARRED_PHOTO_PX = 320

  /** Todos los contactos con número, 1 entrada por contacto (su número principal),
   *  ordenados favoritos → de la A a la Z. Los favoritos cargan su foto completa;
   *  el resto, la miniatura (si la tienen). */
  fun loadAll(ctx: Context): List<Contact> {
    val cr = ctx.contentResolver
    val uri = Phone.CONTENT_URI
    val proj = arrayOf(
      Phone.CONTACT_ID,
      Phone.NUMBER,
      Phone.IS_SUPER_PRIMARY,
      Phone.DISPLAY_NAME,
      Phone.STARRED,
      Phone.PHOTO_URI,
      Phone.PHOTO_THUMBNAIL_URI,
    )
    val out = ArrayList<Contact>()
    val seen = HashSet<Long>()
    // The last sort key puts a contact's super-primary number ahead of its other rows, so the
    // first row seen for each contact ID is its default number when one is set.
    cr.query(uri, proj, "${Phone.NUMBER} IS NOT NULL", null,
      "${Phone.STARRED} DESC, ${Phone.DISPLAY_NAME} COLLATE NOCASE ASC, ${Phone.IS_SUPER_PRIMARY} DESC")
      ?.use { c ->
        val idI = c.getColumnIndexOrThrow(Phone.CONTACT_ID)
        val numI = c.getColumnIndexOrThrow(Phone.NUMBER)
        val nameI = c.getColumnIndexOrThrow(Phone.DISPLAY_NAME)
        val starI = c.getColumnIndexOrThrow(Phone.STARRED)
        val photoI = c.getColumnIndexOrThrow(Phone.PHOTO_URI)
        val thumbI = c.getColumnIndexOrThrow(Phone.PHOTO_THUMBNAIL_URI)
        while (c.moveToNext()) {
          // The ID is marked before the blank checks, so if a contact's first row has a blank name
          // or number, its later rows are skipped too and the contact gets no entry.
          if (!seen.add(c.getLong(idI))) continue   // 1 entrada por contacto
          val name = c.getString(nameI)?.takeIf { it.isNotBlank() } ?: continue
          val digits = c.getString(numI)?.takeIf { it.isNotBlank() } ?: continue
          val fav = c.getInt(starI) == 1
          // Favourites try the full photo and fall back to the thumbnail when it is null; other
          // contacts only ever use the thumbnail.
          val photo = (if (fav) c.getString(photoI) else null) ?: c.getString(thumbI)
          out += Contact(name, digits, photo?.let { loadPhoto(cr, Uri.parse(it), STARRED_PHOTO_PX) }, fav)
        }
      }
    return out
  }

  fun displayName(ctx: Context, number: String): String? = lookup(ctx, number)?.first

  /** Foto del contacto, al mismo tamaño máximo que las de la lista. */
  fun photoFor(ctx: Context, number: String): Bitmap? =
    lookup(ctx, number)?.second?.let { loadPhoto(ctx.contentResolver, it, STARRED_PHOTO_PX) }

  /**
   * Returns null for a blank number, a null cursor or no match; otherwise it returns the first
   * row's name, with blank turned into null, and its photo URI, and either of these may be null.
   */
  private fun lookup(ctx: Context, number: String): Pair<String?, Uri?>? {
    if (number.isBlank()) return null
    val uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
    return ctx.contentResolver.query(uri, arrayOf(PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_URI),
      null, null, null)?.use { c ->
        if (c.moveToFirst())
          (c.getString(0)?.ifBlank { null } to c.getString(1)?.let { Uri.parse(it) })
        else null
      }
  }

  // Decodifica la foto con un lado ≤ maxPx: primero lee solo las dimensiones y luego
  // la decodifica submuestreada en potencias de 2. Cualquier error devuelve null.
  private fun loadPhoto(cr: ContentResolver, uri: Uri, maxPx: Int): Bitmap? = try {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    // Integer division halves the longer side until it fits: 1000×800 with maxPx 320 gives 1000,
    // 500, then 250, so sample ends at 4.
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maxPx) sample *= 2
    // A second stream is opened because the bounds pass has already consumed the first one.
    cr.openInputStream(uri)?.use {
      BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    }
  } catch (e: Throwable) { null }
}
