/*
 * Stateless singleton for a stored version code no older than this build's.
 */
package app.settings

object UpToDate : VersionState()
