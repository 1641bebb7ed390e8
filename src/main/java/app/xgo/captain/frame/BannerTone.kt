/*
 * Fixed set of three tones that each BannerDef carries in its tone field.
 */
package app.xgo.captain.frame

enum class BannerTone { WARN, DANGER, INFO }
