/*
 * A plain value holder for a note, where readAt is the only nullable field.
 */
package app.xgo.captain.safety

data class Note(
    val id: Long,
    val kind: String,
    val title: String,
    val body: String,
    val createdAt: String,
    val readAt: String?,
)
