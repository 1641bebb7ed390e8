/*
 * Immutable notification record; readAt is the only field that may be null.
 */
package app.xgo.captain.core

data class CaptainNotification(
    val id: Long,
    val kind: String,
    val title: String,
    val body: String,
    val createdAt: String,
    val readAt: String?,
)
