// Stand-in for the Usercentrics consent SDK (not served by any registry): see ../Usercentrics.kt.
package com.usercentrics.sdk.errors

class UsercentricsError(message: String, cause: Throwable? = null) : Exception(message, cause)
