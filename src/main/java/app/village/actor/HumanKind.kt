package app.village.actor

/** The humans a dog can join on the bench. */
enum class HumanKind { GRANDPA, GRANDMA }
