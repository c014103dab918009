package net.gallavik.xtalk.update

/**
 * Outcome of an update check:
 * - [Available] → an update described by its manifest can be installed.
 * - [Held] → an update exists but is held back, with the reason.
 * - [UpToDate] → no newer version.
 * - [Failed] → the check failed, with the reason.
 */
sealed interface UpdateStatus {
    /**
     * Not among the check outcomes listed above; like UpToDate, it carries no manifest and no
     * reason.
     */
    data object Idle : UpdateStatus
    data object UpToDate : UpdateStatus
    data class Available(val manifest: UpdateManifest) : UpdateStatus
    data class Held(val manifest: UpdateManifest, val reason: String) : UpdateStatus
    data class Failed(val reason: String) : UpdateStatus
}
