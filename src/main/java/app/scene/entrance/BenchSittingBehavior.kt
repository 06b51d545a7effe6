/*
 * Runs the dog's idle plan near the bench, which sits at path node 34. Each setupActor pass queues
 * one plan. If the "music_play" flag is set, the dog lines up with the seat and listens. Facing
 * direction 1, it may sit with a flagged human. Otherwise it walks a random distance and idles, or
 * finishes. Facing direction 2, it walks, or does the bench actions. seatedHumans is cleared in
 * doStart and carries state across passes.
 */
package app.scene.entrance

import app.village.actor.CowWalkAnimation
import app.village.actor.HumanKind
import command.Finish
import command.Idle
import command.PlayAnimation
import command.SetFlag
import core.Directions
import geometry.Vector2
import human.HumanTraits
import spine.SpineActor
import util.WeightedRandom

/**
 * Idle routine around the bench and the humans sitting on it.
 *
 * @param actor Dog actor.
 */
class BenchSittingBehavior(actor: SpineActor) : DogActor(actor) {
    init {
        setHideOnFinish(false)
    }

    /**
     * Humans are added by the callback given to addScript after an InteractionBehavior is queued.
     * They are then skipped by pickWaitingHuman, and their presence lowers the sit chance in
     * handleRightFacing.
     */
    private val seatedHumans = ArrayList<HumanKind>()

    private fun playBenchActions() {
        addCommand(AllowHeadCommand(false))
        addCommand(SetFlag(true))
        addMoveToNode(34, 100f, 50f)
        addCommand(TurnAction(1))
        addCommand(SetFlag(false))
        addCommand(Idle())
    }

    private fun alignToSeat() {
        // The dog moves only when it is past the offset on its facing side. For example, with the
        // seat at x 500 and direction 1, x 650 is above 600, so it moves to offset 100 first.
        val relX = if (view.getDirection() == 2) -180f else 100f
        if ((view.getDirection() == 2 && view.getWorldX() < seatPos.getValues()[0] + relX) ||
            (view.getDirection() == 1 && view.getWorldX() > seatPos.getValues()[0] + relX)
        ) {
            addCommand(AllowHeadCommand(false))
            addMoveToNode(34, relX, 50f)
        }
        addAnimation("idle/seat_start", true)
        addSubScript(MusicListenBehavior(actor))
    }

    private fun sitWithHuman(human: HumanKind) {
        // Seat offsets are only compared on the direction-1 side, so any other direction throws.
        if (view.getDirection() != 1) error("Check failed.")
        val relX = getHumanOffset(human)
        addFinalMoveToNode(34, relX, 50f)
        addCommand(Idle())
        addAnimation("idle/lie_down", false)
        // nextInt(0, 5) gives 0 to 4, so the wait is 0 to 4000 ms.
        addWaitCmd(random.nextInt(0, 5) * 1000L)
        addScript(InteractionBehavior(actor, human)) { seatedHumans.add(human) }
    }

    private fun chooseIdleAction() {
        // 20% of the time it picks shakes_off or peeing at weights 1 to 0.5, with no wait
        // afterwards. Otherwise it picks lie_down with weight 8 of 12, then waits and plays
        // getting_up.
        val shake = random.nextFloat() < 0.2f
        addCommand(if (shake) {
            WeightedRandom(
                arrayOf(
                    1f to PlayAnimation("idle/shakes_off", true),
                    0.5f to PlayAnimation("idle/peeing", true)
                )
            ).pick()
        } else {
            WeightedRandom(
                arrayOf(
                    1f to ScratchCommand(),
                    1f to HowlCommand(random.nextInt(1, 2)),
                    2f to PlayAnimation("idle/seat_start"),
                    8f to PlayAnimation("idle/lie_down")
                )
            ).pick()
        })
        if (!shake) {
            // The wait ranges from 2000 ms up to, but not including, 10000 ms.
            addWaitCmd((random.nextDouble(2.0, 10.0) * 1000L).toLong())
            addAnimation("idle/getting_up")
        }
    }

    private fun moveAndIdle(relX: Int) {
        addCommand(AllowHeadCommand(false))
        // Adding the current offset from the seat makes the target relX away from the dog's x. For
        // example, x 620, seat 500 and relX 100 give offset 220.
        addMoveToNode(34, distanceFromSeat() + relX, 50f)
        chooseIdleAction()
    }

    private fun distanceFromSeat(): Float {
        return view.getWorldX() - seatPos.getValues()[0]
    }

    private val seatPos: Vector2
        get() = pathGraph.getNode(34).getPosition()

    private fun getHumanOffset(human: HumanKind): Float {
        // An offset of 40 from HumanTraits yields 58.
        return HumanTraits.getSeatOffsets().getValue(human).toFloat() + 18
    }

    private fun getHumanSeatX(human: HumanKind): Float {
        return seatPos.getValues()[0] + getHumanOffset(human)
    }

    private fun pickWaitingHuman(): HumanKind? {
        if (view.getDirection() != 1) error("Check failed.")
        val humans = ArrayList<Pair<Float, HumanKind>>()
        // A human qualifies when its bench flag is set, the dog is past its seat x and it has not
        // been seated yet. Each qualifying human has weight 1, and pickOrNull runs on the list
        // even when it is empty.
        if (moveQueue.hasFlag("grandpa_bench") && view.getWorldX() > getHumanSeatX(HumanKind.GRANDPA) && !seatedHumans.contains(
                HumanKind.GRANDPA
            )
        ) {
            humans += 1f to HumanKind.GRANDPA
        }
        if (moveQueue.hasFlag("grandma_bench") && view.getWorldX() > getHumanSeatX(HumanKind.GRANDMA) && !seatedHumans.contains(
                HumanKind.GRANDMA
            )
        ) {
            humans += 1f to HumanKind.GRANDMA
        }
        return WeightedRandom(
            humans.toTypedArray()
        ).pickOrNull()
    }

    private fun randomWalkDistance(): Int {
        // The distance is 50 to 249, with its sign taken from the facing direction.
        return random.nextInt(50, 250) * Directions.sign(view.getDirection())
    }

    private fun handleRightFacing() {
        val human = pickWaitingHuman()
        // The first sit is certain once a human qualifies. Later sits happen half the time.
        if (human != null && random.nextFloat() < (if (seatedHumans.isEmpty()) 1f else 0.5f)) {
            sitWithHuman(human)
            return
        }
        val relX = randomWalkDistance()
        // The dog keeps walking only while the new offset stays above -200; beyond that the
        // behavior finishes.
        if (distanceFromSeat() + relX > -200f) {
            moveAndIdle(relX)
        } else {
            addCommand(Finish())
        }
    }

    private fun handleLeftFacing() {
        val relX = randomWalkDistance()
        // In direction 2, the dog walks while the new offset stays below 50, and otherwise does
        // the bench actions.
        if (distanceFromSeat() + relX < 50f) {
            moveAndIdle(relX)
        } else {
            playBenchActions()
        }
    }

    override fun doStart() {
        setDirection(view.getDirection())
        seatedHumans.clear()
        super.doStart()
    }

    override fun setupActor() {
        // Music takes precedence over both direction branches.
        if (moveQueue.hasFlag("music_play")) {
            alignToSeat()
            return
        }
        when (view.getDirection()) {
            1 -> handleRightFacing()
            2 -> handleLeftFacing()
        }
    }

    companion object

}
