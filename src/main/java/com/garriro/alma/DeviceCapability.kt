/*
 * Classifies the device from its total RAM and API level, and from whether the SoC manufacturer,
 * hardware or board names mention Qualcomm. It then packs the result into a Profile.
 * capabilitySummary maps the class to a user-facing Spanish sentence.
 */
package com.garriro.alma

import android.app.ActivityManager
import android.content.Context
import android.os.Build

/**
 * Perfil con el que se abre el runtime, decidido según el dispositivo:
 *
 *  · FLAGSHIP: SoC Qualcomm, 7 GB o más de RAM total y API 28 o superior.
 *  · GOOD: 6 GB o más de RAM total.
 *  · CHEAP: el resto.
 *
 * Mientras NPU_WIRED sea false, todos los perfiles usan el backend CPU.
 */
object DeviceCapability {

  enum class Class { CHEAP, GOOD, FLAGSHIP }
  enum class Backend { CPU, NPU }

  data class Profile(
    val cls: Class,
    val backend: Backend,
    val totalGib: Double,
    val soc: String,
    val snapdragon: Boolean,
    val apiLevel: Int,
  )

  // Backend NPU desactivado: con false, el perfil siempre usa CPU.
  private const val NPU_WIRED = false

  fun profile(context: Context): Profile {
    val mi = ActivityManager.MemoryInfo()
    // If the service is missing, totalMem stays 0, so gib is 0 and the class ends as CHEAP.
    context.getSystemService(ActivityManager::class.java)?.getMemoryInfo(mi)
    val gib = mi.totalMem / (1024.0 * 1024.0 * 1024.0)
    val api = Build.VERSION.SDK_INT
    // Build.SOC_MANUFACTURER existe desde API 31.
    val soc = if (api >= 31) Build.SOC_MANUFACTURER ?: "" else ""
    val hw = "$soc ${Build.HARDWARE} ${Build.BOARD}".lowercase()
    // This is a plain substring match on the lowercased combined string, so a board name
    // containing "qcom" is enough on its own.
    val snapdragon = listOf("qualcomm", "snapdragon", "qcom").any(hw::contains)
    val highEnd = gib >= 7.0 && api >= 28
    val cls = when {
      // Order matters: a Snapdragon device with 7.5 GiB on API 30 is FLAGSHIP, while the same RAM
      // without Snapdragon, or on API 27, falls to GOOD.
      snapdragon && highEnd -> Class.FLAGSHIP
      gib >= 6.0 -> Class.GOOD
      else -> Class.CHEAP
    }
    // NPU solo si: FLAGSHIP + NPU_WIRED + Snapdragon + API 31. Todo lo demás usa CPU.
    val backend =
      if (NPU_WIRED && cls == Class.FLAGSHIP && snapdragon && api >= 31) Backend.NPU else Backend.CPU
    // soc is empty below API 31 or when the manufacturer is null, so the stored name falls back to
    // the hardware name.
    return Profile(cls, backend, gib, soc.ifBlank { Build.HARDWARE ?: "unknown" }, snapdragon, api)
  }

  fun capabilitySummary(p: Profile): String = when (p.cls) {
    Class.FLAGSHIP -> "Este teléfono ejecuta la conversación completa con fluidez."
    Class.GOOD -> "Este teléfono ejecuta una buena conversación. Un móvil con chip Snapdragon y 8 GB de RAM la haría aún más fluida."
    Class.CHEAP -> "Este teléfono ejecuta un acompañante sencillo. Para la conversación más natural, se recomienda un móvil con chip Snapdragon y 8 GB o más de RAM."
  }
}
