/*
 * Declares a one-method contract for types that can supply a text label.
 */
package com.jetbrains.codeWithMe.config

interface Labelled { fun label(): String }
