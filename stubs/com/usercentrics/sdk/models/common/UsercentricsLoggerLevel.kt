// Stand-in for the Usercentrics consent SDK (not served by any registry): see ../../Usercentrics.kt.
package com.usercentrics.sdk.models.common

enum class UsercentricsLoggerLevel { NONE, ERROR, WARNING, DEBUG }
