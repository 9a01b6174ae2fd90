package app.challenge

import kotlin.math.floor

/** Grid index of id-tagged boxes (x = longitude, y = latitude); finds the ids whose box holds a point. */
class SpatialIndex(private val cellSize: Double = 0.05) {
    private class Entry(val id: String, val minX: Double, val minY: Double, val maxX: Double, val maxY: Double)

    private val cells = HashMap<Long, MutableList<Entry>>()

    private fun cell(v: Double): Int = floor(v / cellSize).toInt()

    private fun key(cx: Int, cy: Int): Long = (cx.toLong() shl 32) or (cy.toLong() and 0xffffffffL)

    fun add(id: String, minX: Double, minY: Double, maxX: Double, maxY: Double): SpatialIndex {
        val entry = Entry(id, minX, minY, maxX, maxY)
        for (cx in cell(minX)..cell(maxX)) for (cy in cell(minY)..cell(maxY)) {
            cells.getOrPut(key(cx, cy)) { ArrayList() }.add(entry)
        }
        return this
    }

    fun search(x: Double, y: Double): List<String> =
        cells[key(cell(x), cell(y))].orEmpty()
            .filter { x >= it.minX && x <= it.maxX && y >= it.minY && y <= it.maxY }
            .map { it.id }
}
