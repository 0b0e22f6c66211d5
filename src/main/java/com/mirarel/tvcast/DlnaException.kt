package com.mirarel.tvcast

import expo.modules.kotlin.exception.CodedException

/** DLNA 层的失败；code 原样传给 JavaScript。 */
class DlnaException(val code: String, message: String, cause: Throwable? = null) : Exception(message, cause)

/** 传给 JavaScript 的带错误码异常。 */
class TvCastException(code: String, message: String, cause: Throwable?) : CodedException(code, message, cause)
