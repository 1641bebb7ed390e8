/*
 * Enumerates four status levels as one closed set of constants.
 */
package app.xgo.captain.frame

enum class Tone { OK, WARN, DANGER, OFF }
