/*
 * Declares an empty class whose only constructor is private, so no code outside the class can
 * create an instance.
 */
package com.intellij.platform.split.connection.session

class ConnectionUtil private constructor()
