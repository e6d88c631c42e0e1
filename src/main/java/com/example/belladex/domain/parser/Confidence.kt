/*
 * Ranks how many key bill fields the parser managed to extract.
 */
package com.example.belladex.domain.parser

enum class Confidence { LOW, MEDIUM, HIGH }
