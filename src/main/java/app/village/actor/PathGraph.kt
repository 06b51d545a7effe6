package app.village.actor

import geometry.Vector2
import java.util.PriorityQueue

/**
 * The village's walkable graph: nodes by id with (x, z) positions, edges, the road, and the near
 * and far exits. Its data is the plain file village/graph.txt.
 */
class PathGraph(
    private val nodes: Map<Int, Node>,
    private val edges: Map<Int, Set<Int>>,
    private val roads: List<List<Int>> = emptyList(),
    private val nearExits: List<Int> = emptyList(),
    private val farExits: List<Int> = emptyList(),
    /** The node ids in path order, for a sub-path. */
    val order: List<Int> = nodes.keys.sorted(),
) {
    class Node(val id: Int, @JvmField val position: Vector2) {
        fun getPosition(): Vector2 = position
        fun position(): Vector2 = position
        fun getLocation(): Vector2 = position
        val point: Vector2 get() = position
    }

    fun getNode(id: Int): Node = nodes[id] ?: throw IllegalArgumentException("No path node $id")
    fun node(id: Int): Node = getNode(id)
    fun point(id: Int): Node = getNode(id)
    fun getPoint(id: Int): Node = getNode(id)
    fun spot(id: Int): Node = getNode(id)
    fun findPoint(id: Int): Vector2 = getNode(id).position

    fun getNearExits(): List<Int> = nearExits
    fun getFarExits(): List<Int> = farExits

    /** The sub-path through the given nodes, in their order. */
    fun subgraph(ids: List<Int>): PathGraph {
        val sub = ids.associateWith { getNode(it) }
        val links = mutableMapOf<Int, MutableSet<Int>>()
        ids.zipWithNext { a, b ->
            links.getOrPut(a) { mutableSetOf() }.add(b)
            links.getOrPut(b) { mutableSetOf() }.add(a)
        }
        return PathGraph(sub, links, order = ids)
    }

    fun buildPath(ids: List<Int>): PathGraph = subgraph(ids)

    /** The road with the given index, as a sub-path. */
    fun subgraph(roadId: Int): PathGraph = subgraph(roads[roadId])
    fun getRoad(roadId: Int): PathGraph = subgraph(roadId)

    /** The nearest point to p on the sub-path's segments (or its one node). */
    fun closestPoint(p: Vector2): Vector2 {
        val points = order.map { getNode(it).position }
        if (points.size == 1) return points[0].copy()
        return points.zipWithNext { a, b -> closestOnSegment(p, a, b) }.minBy { it.distance(p) }
    }

    fun nearestPoint(p: Vector2): Vector2 = closestPoint(p)

    /** The id of the node nearest to p. */
    fun nearestNode(p: Vector2): Int = order.minBy { getNode(it).position.distance(p) }

    /** The shortest chain of node ids from the node nearest the point to the node. */
    fun findPath(from: Vector2, to: Int): List<Int> = findPath(nearestNode(from), to)

    /** The shortest chain of node ids from one node to another, both included; empty if none. */
    fun findPath(from: Int, to: Int): List<Int> {
        val dist = mutableMapOf(from to 0f)
        val prev = mutableMapOf<Int, Int>()
        val queue = PriorityQueue<Pair<Float, Int>>(compareBy { it.first })
        queue.add(0f to from)
        while (queue.isNotEmpty()) {
            val (d, n) = queue.poll()
            if (n == to) break
            if (d > (dist[n] ?: Float.MAX_VALUE)) continue
            for (m in edges[n].orEmpty()) {
                val nd = d + getNode(n).position.distance(getNode(m).position)
                if (nd < (dist[m] ?: Float.MAX_VALUE)) {
                    dist[m] = nd
                    prev[m] = n
                    queue.add(nd to m)
                }
            }
        }
        if (to != from && to !in prev) return emptyList()
        return generateSequence(to) { if (it == from) null else prev[it] }.toList().reversed()
    }

    companion object {
        private fun closestOnSegment(p: Vector2, a: Vector2, b: Vector2): Vector2 {
            val ab = b.sub(a)
            val len2 = ab.data[0] * ab.data[0] + ab.data[1] * ab.data[1]
            if (len2 == 0f) return a.copy()
            val ap = p.sub(a)
            val t = ((ap.data[0] * ab.data[0] + ap.data[1] * ab.data[1]) / len2).coerceIn(0f, 1f)
            return a.add(ab.mul(t))
        }

        /** Reads the graph file: node ID X Z, edge A B, road ID..., exit near|far ID. */
        fun load(resource: String = "village/graph.txt"): PathGraph {
            val text = checkNotNull(PathGraph::class.java.classLoader.getResource(resource)) { "Missing $resource" }.readText()
            val nodes = mutableMapOf<Int, Node>()
            val edges = mutableMapOf<Int, MutableSet<Int>>()
            val roads = mutableListOf<List<Int>>()
            val near = mutableListOf<Int>()
            val far = mutableListOf<Int>()
            for (raw in text.lines()) {
                val fields = raw.substringBefore('#').trim().split(Regex("\\s+"))
                when (fields[0]) {
                    "node" -> nodes[fields[1].toInt()] = Node(fields[1].toInt(), Vector2(fields[2].toFloat(), fields[3].toFloat()))
                    "edge" -> {
                        edges.getOrPut(fields[1].toInt()) { mutableSetOf() }.add(fields[2].toInt())
                        edges.getOrPut(fields[2].toInt()) { mutableSetOf() }.add(fields[1].toInt())
                    }
                    "road" -> roads.add(fields.drop(1).map { it.toInt() })
                    "exit" -> (if (fields[1] == "far") far else near).add(fields[2].toInt())
                }
            }
            return PathGraph(nodes, edges, roads, near, far)
        }
    }
}
