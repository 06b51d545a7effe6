package app.scene.entrance

/** The season binder's name for the dog's idle-walk wrapper. */
typealias EntranceScript = IdleWalkBehavior
