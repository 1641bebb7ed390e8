package app.xgo.captain.core

/** Фаза запуска приложения. */
enum class BootPhase { BOOT, LOGIN, RESTORING, APP, OFFLINE_RETRY, SERVICE_OFF }
