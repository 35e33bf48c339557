/*
 * Holds one mutable delay value as a plain Long.
 */
package com.intellij.platform.split.connection.channel

internal interface DelayHolder{
    var delay: Long
}
