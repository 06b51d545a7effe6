package app.village.actor

import app.landscape.Landscape
import app.landscape.LandscapeView
import geometry.Vector2
import messaging.Messenger
import spine.SpineActor

/**
 * The village world: its path graph, message bus, milk bowl, screen edges and the actors, each
 * on the stage and loaded at once. The files call it villageWorld, vilWorld, village, world and
 * life.
 */
class VillageModel(val landscape: VillageLandscape) {
    val view: LandscapeView get() = landscape.view
    val graph = PathGraph.load()
    val mainTrack: PathGraph get() = graph
    val messenger = Messenger()
    private val milkState = MilkState()

    val grandpa = actor("grandpa", "grandpa")
    val farmer = actor("farmer", "farmer")
    val visitor = actor("dog", "dog", 0.09375f)
    val cow = actor("cow", "cow")
    val cat = actor("cat", "cat")
    val walker = actor("walker", "walker")
    val catActor: SpineActor get() = cat
    val guestActor: SpineActor get() = visitor
    /** The pig that grandpa chases, hidden until a chase shows it. */
    val pigActor = actor("pig", "pig")
    val root get() = landscape.getContext().getStage().getRoot()
    /** Grandpa's props: the umbrella (and scene door) prop, the house, the stick and sausage the dog fetches. */
    val propActor = actor("umbrella", "umbrella")
    @JvmField val house = HouseController(actor("house", "house"))
    init {
        // The house stands at its door, node 2.
        house.mainActor?.setWorldPositionXZ(graph.getNode(2).position)
    }
    val stick = actor("stick", "stick")
    val sausage = actor("sausage", "sausage")
    val chickens = Chickens()
    val locator = BenchLocator()
    val locations: BenchLocator get() = locator
    /** The dog, as the companion grandpa looks at. */
    val companionActor: SpineActor get() = visitor
    /** The guest that grandpa's bench answers without his sleep check: none comes to this village. */
    val otherGuestActor: SpineActor? = null
    /** The chase paths along the main track, each ordered from the left exit to the right one. */
    val runTargets = listOf(41, 37, 38, 39, 40)
    val walkTargets = listOf(41, 24, 5, 0, 23, 1, 21, 22, 40)

    /** The screen x of the edges. */
    @JvmField val leftEdge = -800f
    @JvmField val rightEdge = 800f
    /** The road's index among the graph's roads. */
    val roadNodeId = 0

    private fun actor(name: String, skeleton: String, scale: Float = 1f): SpineActor {
        val actor = SpineActor(name, view, skeleton)
        actor.scale = scale
        root.addChild(actor)
        actor.setLoaded()
        return actor
    }

    fun getHouse(): HouseController = house

    /** The actor of that name, or null. */
    fun findActor(name: String): SpineActor? =
        listOf(grandpa, farmer, visitor, cow, cat, walker, pigActor).firstOrNull { it.name == name }

    fun getMilkState(): MilkState = milkState
    fun getLeftEdge(): Float = leftEdge
    fun getRightEdge(): Float = rightEdge
    fun roadId(): Int = roadNodeId
    fun getContainer(): LandscapeView.Container = view.getContainer()

    /**
     * The nearest node ahead of pos in the direction (1: -x, 2: +x) within maxDist, or -1.
     */
    fun findNodeIndex(pos: Vector2, dir: Int, maxDist: Float): Int {
        val sign = if (dir == 2) 1f else -1f
        return graph.order.filter {
            val d = graph.getNode(it).position.sub(pos)
            d.data[0] * sign > 0f && d.length() <= maxDist
        }.minByOrNull { graph.getNode(it).position.distance(pos) } ?: -1
    }

    fun findNodeAhead(pos: Vector2, dir: Int, maxDist: Float): Int = findNodeIndex(pos, dir, maxDist)
}
