/*
 * Runs a skating scene for grandpa. buildSequence brings the actor to path node 18 and queues the
 * skates/start animation. chooseNextAction then keeps queuing random skate figures until
 * elapsedTime passes 180, and after that queues skates/finish, a move to node 2 and Finish. While
 * currentAction is "jump", buildSequence instead sets the actor directly into the lastochka figure
 * part way through. Every skate animation plays at the inverse of speedFactor.
 */
package app.grandpa

import actor.SpineActor
import character.Mood
import command.Action
import command.Finish
import action.Move
import command.Wait
import script.ActorCommands

class GrandpaIceSkating(controller: SceneController, actor: SpineActor, private val mood: Mood, flags: Int = 0) :
    GrandpaUmbrellaScene("grandpa_ice_skating", controller, actor, flags) {
    private var jumpReady = false
    var currentAction = "jump"
    /**
     * Computed once when the object is built, as 1/speedFactor; for example, a speedFactor of 2
     * gives skate animations a speed of 0.5.
     */
    private val invSpeed = 1f/speedFactor

    /**
     * Positions matter: 0 and 1 are the start and finish clips queued explicitly, and 2 to 5 are
     * the pool that chooseNextAction draws from.
     */
    private val skateAnims = arrayOf( "skates/start", "skates/finish", "skates/skating", "skates/skating2",
        "skates/toe_loop", "skates/lastochka")


    init {
        // Lets commandFactory rebuild an IndexedAction from an argument list whose first entry is
        // the Int animation index.
        commandFactory.register(IndexedAction::class) { args ->
            IndexedAction(args[0] as Int)
        }

    }


    override fun startAction(action: Action) {
        // Culling is switched on before every action; IndexedAction.start and the jump pose switch
        // it off while a skate clip plays.
        spine.setUseCulling(true)
        super.startAction(action)
    }

   override fun resolveSpeed(trackIndex: Int, name: String): Float {
        if (skateAnims.contains(name)) return invSpeed

        return super.resolveSpeed(trackIndex, name)
    }

    override fun buildSequence() {

        // The base sequence is built first, so the skin, pose, position and animation set below
        // are applied after it.
        if (currentAction == "jump") {
            super.buildSequence()
            addCommand(SkelManAction())

            clearAllTracks()
            spine.skeleton.setSkin("sport2")
            spine.skeleton.setToSetupPose()
            setSlotTint(true)
            // The jump pose is placed 80 units along x and 50 along z from node 18.
            val startPos = pathGraph.getNode(18).position
            mpActor.worldX = startPos.data[0]+80.0f
            mpActor.worldZ = startPos.data[1]+50.0f
            val trackEntry =  setAnimation(0, skateAnims[5], false)
            spine.setUseCulling(false)

            setDirection(1)
            updateDirection(false)
            // Starts the lastochka clip 220/30 ≈ 7.33 seconds in. checkNotNull throws if
            // setAnimation returned no track entry.
            checkNotNull(trackEntry).trackTime = 220/30f
            return
        }
        addCommand(SkelManAction())
        addCommand(SkinDefaultAction())

        // Without flag 1 the actor waits, pauses and walks via node 3 to node 18. With flag 1 it
        // is placed on node 18 at once.
        if (!hasFlag(1)) {
            addCommand(Wait())
            addCommand(ActorCommands.Pause(0))
            addCommand(Move(3, Move.MoveKind.MOVE))

            addCommand(Move(18, Move.MoveKind.MOVE))
        }else {
            val startPos = pathGraph.getNode(18).position
            mpActor.worldX = startPos.data[0]
            mpActor.worldZ = startPos.data[1]

        }
        addCommand(IndexedAction(0))
        super.buildSequence()
    }

    override fun chooseNextAction() {
        if (jumpReady || elapsedTime > 180f) {

            addCommand(IndexedAction(1))
            addCommand(Move(2, Move.MoveKind.MOVE))
            addCommand(Wait())
            addCommand(ActorCommands.Stop())
            addCommand(Finish())
            return
        }


        // nextInt(2, 6) returns 2, 3, 4 or 5; for example, 4 plays skates/toe_loop. Start and
        // finish are never picked here.
        addCommand(IndexedAction(random.nextInt(2, skateAnims.size)))

    }

    /**
     * Plays one skate clip once on track 0 and advances that track itself in update.
     */
    inner class IndexedAction(private val index: Int) : Action() {
         private val label = "action($index)"

        override fun start() {
            setAnimation(0, skateAnims[index], false)
            spine.setUseCulling(false)
            setDirection(1)
            updateDirection(false)

        }


        override fun update(dt: Float) {

            updateTrack(0, dt)
        }

        override fun getName(): String {
            return label
        }
    }

}
