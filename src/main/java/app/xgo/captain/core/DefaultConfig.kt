package app.xgo.captain.core

// Default config used until another one is set.
val DEFAULT_CONFIG = Config(5.0, 20.0, 600.0, 0.0, 15.0)
