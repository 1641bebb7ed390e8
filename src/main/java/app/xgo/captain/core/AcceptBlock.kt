/*
 * Plain record of why an accept is blocked, with optional remedy text.
 */
package app.xgo.captain.core

data class AcceptBlock(val code: String, val text: String, val fix: String?)
