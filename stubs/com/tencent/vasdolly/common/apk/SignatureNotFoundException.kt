// Stand-in for VasDolly (com.tencent.vasdolly, the APK channel library; not served): the exception its
// APK signing block reader throws when an APK has no signing block. The reader is V2SchemeUtil.
package com.tencent.vasdolly.common.apk

class SignatureNotFoundException(message: String) : Exception(message)
