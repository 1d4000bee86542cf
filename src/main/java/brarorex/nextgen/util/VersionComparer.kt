package brarorex.nextgen.util

object VersionComparer {
    /**
     * Compare two versions.
     * Returns:
     *  - 1 if remote version is higher
     *  - 0 if versions are equal
     *  - -1 if remote version is lower
     */
    fun compareVersions(currentVersion: String, remoteVersion: String): Int {
        val currentParts = parseVersion(currentVersion)
        val remoteParts = parseVersion(remoteVersion)

        // Compare each part
        val maxLength = maxOf(currentParts.size, remoteParts.size)
        for (i in 0 until maxLength) {
            // Missing trailing parts count as 0, so "1.2" equals "1.2.0".
            val currentPart = currentParts.getOrNull(i) ?: 0
            val remotePart = remoteParts.getOrNull(i) ?: 0

            if (remotePart > currentPart) return 1  // UPDATE
            if (remotePart < currentPart) return -1 // OLD
        }

        return 0 // SAME
    }

    /**
     * Check if an update is available
     */
    fun isUpdateAvailable(currentVersion: String, remoteVersion: String): Boolean {
        // Only a strictly higher remote version counts; equal versions return false.
        return compareVersions(currentVersion, remoteVersion) > 0
    }

    private fun parseVersion(version: String): List<Int> {
        // Non-numeric parts count as 0, so "1.2-beta" parses as [1, 0] and "" as [0].
        return version.split(".").map { it.toIntOrNull() ?: 0 }
    }
}
