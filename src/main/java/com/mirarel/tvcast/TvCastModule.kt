/*
 * Exposes DLNA renderer discovery, device probing and AVTransport control to JavaScript as async
 * functions of the TvCast Expo module. Every function moves to the IO dispatcher and runs one call
 * on the shared DlnaClient inside guard, so errors reach JavaScript as coded exceptions. Discovery
 * also runs inside withMulticastLock. Devices cross the bridge as maps, with toMap on results and
 * DlnaDevice.fromMap on inputs.
 */
package com.mirarel.tvcast

import android.content.Context
import android.net.wifi.WifiManager
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * TvCast 原生模块（Kotlin）。
 * - discover：局域网发现 DLNA 渲染器，发现期间持有 [WifiManager.MulticastLock]。
 * - probe：根据 description.xml URL 拉取设备详情。
 * - cast/stop/getTransportInfo：对目标设备下发 AVTransport。
 */
class TvCastModule : Module() {
  private val client = DlnaClient()

  private fun getContext(): Context =
    appContext.reactContext ?: throw TvCastException("ERR_CONTEXT", "应用上下文不可用", null)

  /**
   * Catch clauses match in order, so the broad Exception clause must stay last; a null message
   * falls back to the default text.
   */
  private fun <T> guard(block: () -> T): T =
    try {
      block()
    } catch (e: DlnaException) {
      throw TvCastException(e.code, e.message ?: "投屏失败", e)
    } catch (e: CodedException) {
      // 已带错误码的异常原样抛出，不再包装
      throw e
    } catch (e: Exception) {
      throw TvCastException("ERR_UNKNOWN", e.message ?: "投屏失败", e)
    }

  private fun <T> withMulticastLock(block: () -> T): T {
    val context = getContext().applicationContext
    val wifi = context.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    // If WifiManager is unavailable, or creating or acquiring the lock throws, lock is null and
    // block still runs without it.
    val lock: WifiManager.MulticastLock? =
      try {
        wifi?.createMulticastLock("livenest-tvcast")?.apply {
          // The lock is not reference-counted, so the single release in finally frees it.
          setReferenceCounted(false)
          acquire()
        }
      } catch (_: Exception) {
        null
      }
    try {
      return block()
    } finally {
      try {
        // Release errors are swallowed so they cannot replace block's result or exception.
        lock?.release()
      } catch (_: Exception) {
      }
    }
  }

  override fun definition() = ModuleDefinition {
    Name("TvCast")

    AsyncFunction("discover") Coroutine { timeoutMs: Int ->
      // 在 MulticastLock 内执行阻塞的组播发现，超时限制在 1s~15s
      withContext(Dispatchers.IO) {
        guard {
          withMulticastLock {
            // For example, 500 becomes 1000 and 20000 becomes 15000.
            client.discover(timeoutMs.coerceIn(1000, 15000)).map { it.toMap() }
          }
        }
      }
    }

    AsyncFunction("probe") Coroutine { descriptionUrl: String ->
      withContext(Dispatchers.IO) {
        guard { client.fetchDevice(descriptionUrl).toMap() }
      }
    }

    AsyncFunction("cast") Coroutine { device: Map<String, Any?>, url: String, title: String, format: String ->
      withContext(Dispatchers.IO) {
        guard {
          client.cast(DlnaDevice.fromMap(device), url, title, format)
          // Resolves true on success, while failures reject through guard.
          true
        }
      }
    }

    AsyncFunction("stop") Coroutine { device: Map<String, Any?> ->
      withContext(Dispatchers.IO) {
        guard {
          client.stop(DlnaDevice.fromMap(device))
          true
        }
      }
    }

    AsyncFunction("getTransportInfo") Coroutine { device: Map<String, Any?> ->
      withContext(Dispatchers.IO) {
        guard {
          val info = client.getTransportInfo(DlnaDevice.fromMap(device))
          mapOf(
            "currentTransportState" to info.state,
            "relTime" to info.relTime
          )
        }
      }
    }
  }
}
