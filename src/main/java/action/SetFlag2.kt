package action

/** The dog's name for switching to running (true) or walking (false). */
typealias SetFlag2 = actions.SetRunMode
