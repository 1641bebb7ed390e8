package app.xgo.captain.core

/** الوردية كما يرجعها الخادم. */
data class ServerShift(
    val id: Long,
    val startedAt: String,
    val points: Int?,
    val source: String?,
    val lastSeq: Long?,
)
