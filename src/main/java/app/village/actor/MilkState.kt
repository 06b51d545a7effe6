package app.village.actor

import geometry.Vector2

/** The cat's milk bowl: shown or not, the amount of milk in it, and whether a drink runs. */
class MilkState {
    private var bowlVisible = false
    private var amount = 0f
    private var drinking = false

    fun isBowlVisible(): Boolean = bowlVisible
    fun setBowlVisible(visible: Boolean) {
        bowlVisible = visible
    }

    fun getAmount(): Float = amount
    fun setAmount(value: Float) {
        amount = value
    }

    fun hasMilk(): Boolean = amount > 0f
    fun isDrinking(): Boolean = drinking
    /** The bowl is in use while a drink runs. */
    fun isBusy(): Boolean = drinking
    fun setDrinking(value: Boolean) {
        drinking = value
    }

    companion object {
        /** The bowl's offset from node 2, (x, z). */
        private val offset = Vector2(0f, 10f)

        fun getOffset(): Vector2 = offset
        fun position(): Vector2 = offset
    }
}
