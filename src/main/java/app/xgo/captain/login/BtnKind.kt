/*
 * Defines three button kinds as plain constants that carry no data of their own.
 */
package app.xgo.captain.login

enum class BtnKind { PRIMARY_BIG, SECONDARY_SMALL, GHOST }
