/*
 * Places the cat 100 units left of path node 23 and 300 units deeper, facing direction 1, and
 * makes it visible; setupActor queues the yawn animation.
 */
package app.cat

import command.PlayAnimation
import spine.SpineActor

class YawnScript(actor: SpineActor): CatScript(actor) {
    init {
        setLogEnabled(true)
    }

    override fun onStart() {
        super.onStart()
        val p = pathGraph.getNode(23).getPosition()
        body.setWorldX(p.coords()[0] - 100)
        body.setWorldZ(p.coords()[1] + 300)
        body.setDirection(1)
        setDirection(body.getDirection())
        applyPose()
        body.setVisible(true)
    }

    override fun setupActor() {
        addCommand(PlayAnimation("idle/yawns_in_profile", true))
    }
}
