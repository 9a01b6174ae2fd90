/*
 * Exposes a read-only integer height and width.
 */
package geo2

interface Size2 {

    val height: Int

    val width: Int
}
