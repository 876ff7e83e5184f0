/*
 * Stand-in for ML Kit's com.google.mlkit.nl.languageid.IdentifiedLanguage: one candidate language.
 */
package com.google.mlkit.nl.languageid

class IdentifiedLanguage(val languageTag: String)
