/*
 * Immutable pair of a company and a location.
 */
package com.calvero.printagent.desktop

data class LinkedSite(val company: String, val location: String)
