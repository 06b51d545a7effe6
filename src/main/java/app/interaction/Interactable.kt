package app.interaction

/** A script that another actor may ask to join in an interaction. */
interface Interactable {
    fun canInteract(): Boolean
}
