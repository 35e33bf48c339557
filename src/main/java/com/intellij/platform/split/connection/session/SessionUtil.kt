/*
 * Declares an empty class with a private constructor, which blocks instantiation from outside the
 * class.
 */
package com.intellij.platform.split.connection.session

class SessionUtil private constructor()
