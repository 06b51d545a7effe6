/*
 * Places the cat 120 units left of path node 8, facing direction 2, and makes it visible. It then
 * starts the tree bird animation on track 0, four seconds into the track.
 */
package app.cat

import spine.SpineActor

class TreeBirdScript(actor: SpineActor): CatScript(actor) {
    init {
        setLogEnabled(true)
    }

    override fun onStart() {
        super.onStart()
        val p = pathGraph.getNode(8).getPosition()
        body.setWorldX(p.coords()[0] - 120)
        body.setWorldZ(p.coords()[1])
        body.setDirection(2)
        setDirection(2)
        applyPose()
        body.setVisible(true)
        val trackEntry = setAnimation(0, "idle/new/tree/tree_up_bird_1a", false, false) ?: throw IllegalStateException("Required value was null.")
        trackEntry.setTrackTime(120 / 30f)
    }

    override fun setupActor() {
    }
}
