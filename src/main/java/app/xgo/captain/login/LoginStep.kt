/*
 * Defines the three steps of the login flow as an enum.
 */
package app.xgo.captain.login

/**
 * Declaration order sets ordinals: PHONE 0, WA 1, OTP 2.
 */
enum class LoginStep { PHONE, WA, OTP }
