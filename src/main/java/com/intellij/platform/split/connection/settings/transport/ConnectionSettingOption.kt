package com.intellij.platform.split.connection.settings.transport

import kotlin.time.Duration

/**
 * A duration setting's name and default.
 */
internal class ConnectionSettingOption(val name: String, val default: Duration)
