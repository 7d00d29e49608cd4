/*
 * Finds interrupted recording and audio-import sessions, stored as directories directly under the
 * app's "recovery" and "imports" folders, and turns each into a RecoverySession. The session comes
 * from its manifest.json or, when that is missing or unreadable, from chunk and source audio files
 * found on disk. listSessions and find both go through readSession or readOrphanSession, and
 * listSessions then filters and orders the results with sortRecoverable. retryManifest rebuilds a
 * manifest for a retry: each path field is rewritten to a canonical path inside the session
 * directory or dropped, and chunks get distinct positive indexes. Canonical-path containment
 * checks (isWithin, isDirectChild) gate which directories and files are read. delete claims the
 * directory through SessionOwners before removing it.
 */
package com.zalnetro.android.core

import android.content.SharedPreferences
import androidx.core.content.edit
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class RecoveryStore(private val filesDir: File) {
    /**
     * Only directories whose canonical parent is a root count, so a symlinked entry that resolves
     * elsewhere is skipped; a failed listFiles on a root yields no sessions for it instead of an
     * error.
     */
    fun listSessions(): List<RecoverySession> {
        return sortRecoverable(
            roots()
                .filter(File::isDirectory)
                .flatMap { root ->
                    root.listFiles()
                        ?.filter { it.isDirectory && isDirectChild(it, root) }
                        ?.mapNotNull { directory ->
                            val manifest = File(directory, MANIFEST_NAME)
                            if (manifest.isFile) readSession(manifest)
                            else readOrphanSession(directory)
                        }
                        ?.toList()
                        .orEmpty()
                }
        )
    }

    /**
     * Rescans disk on every call; the first element is the recoverable session with the highest
     * updatedAt.
     */
    fun latest(): RecoverySession? = listSessions().firstOrNull()

    /**
     * The id is the session directory path. A blank id falls back to latest(). Unlike
     * listSessions, the result is not passed through sortRecoverable, so a non-retryable session
     * can be returned here.
     */
    fun find(id: String): RecoverySession? {
        if (id.isBlank()) return latest()
        val directory = File(id)
        for (root in roots()) {
            if (isDirectChild(directory, root)) {
                val manifest = File(directory, MANIFEST_NAME)
                if (manifest.isFile) return readSession(manifest)
                return readOrphanSession(directory)
            }
        }
        return null
    }

    fun retryManifest(session: RecoverySession?): JSONObject? {
        session ?: return null
        val directory = session.directory
        // The session directory must still be a direct child of a root; a stale or foreign
        // directory yields null rather than a manifest.
        if (roots().none { root -> isDirectChild(directory, root) }) return null
        val manifestFile = File(directory, MANIFEST_NAME)
        // A missing or unparseable manifest is replaced by a minimal one: status "interrupted",
        // the session's source type, and updated_at from the manifest file's mtime if it exists,
        // else the directory's.
        val manifest = manifestFile.takeIf { it.isFile }
            ?.let { file -> runCatching { JSONObject(file.readText()) }.getOrNull() }
            ?: JSONObject()
                .put("status", "interrupted")
                .put(
                    "source_type",
                    session.sourceType,
                )
                .put(
                    "updated_at",
                    if (manifestFile.exists()) manifestFile.lastModified() else directory.lastModified(),
                )

        // An absent field is left alone. A present field that is blank, resolves outside the
        // directory, or (for source_file only) is not an existing non-empty file is removed.
        // Otherwise it is replaced by its canonical path.
        fun normalizeOptionalPathField(fieldName: String, requireSourceAudio: Boolean) {
            if (!manifest.has(fieldName)) return
            val requestedPath = manifest.optString(fieldName).takeIf(String::isNotBlank)
            val contained = requestedPath?.let { path ->
                safeSessionFile(path, directory, requireFile = requireSourceAudio)
                    ?.takeUnless { requireSourceAudio && it.length() <= 0L }
            }
            if (contained == null) {
                manifest.remove(fieldName)
            } else {
                manifest.put(fieldName, contained.canonicalPath)
            }
        }

        normalizeOptionalPathField("source_file", requireSourceAudio = true)
        normalizeOptionalPathField("transcript_path", requireSourceAudio = false)
        normalizeOptionalPathField("partial_transcript_path", requireSourceAudio = false)
        normalizeOptionalPathField("final_output_path", requireSourceAudio = false)
        normalizeOptionalPathField("meeting_outcomes_path", requireSourceAudio = false)
        normalizeOptionalPathField("meeting_outcomes_json_path", requireSourceAudio = false)

        // Each surviving chunk is kept as a pair of its declared index (default: 1-based array
        // position) and a copy with normalized paths; indexes are fixed up afterwards.
        val normalizedChunks = JSONArray()
        val normalizedEntries = mutableListOf<Pair<Int, JSONObject>>()
        val seenChunkPaths = mutableSetOf<String>()
        val chunks =
            manifest.optJSONArray("chunks")
        if (chunks != null) {
            for (index in 0 until chunks.length()) {
                val chunk = chunks.optJSONObject(index) ?: continue
                val containedAudio = safeSessionFile(
                    chunk.optString("path"),
                    directory,
                    requireFile = true,
                )?.takeIf { it.length() > 0L }
                    ?.takeIf { file -> seenChunkPaths.add(file.canonicalPath) }
                val containedTranscript = safeSessionFile(
                    chunk.optString("transcript_path"),
                    directory,
                    requireFile = true,
                )?.takeIf(File::isFile)
                // A chunk is dropped only when neither its audio nor its transcript is usable.
                if (containedAudio == null && containedTranscript == null) continue
                // Rebuilding from the string copies the chunk, so edits below do not change the
                // parsed input array.
                val normalized = runCatching { JSONObject(chunk.toString()) }.getOrNull()
                    ?: continue
                if (containedAudio != null) {
                    normalized.put("path", containedAudio.canonicalPath)
                } else {
                    normalized.remove("path")
                }
                if (containedTranscript != null) {
                    normalized.put("transcript_path", containedTranscript.canonicalPath)
                } else {
                    normalized.remove("transcript_path")
                }
                normalizedEntries += chunk.optInt("index", index + 1) to normalized
            }
        }
        // Positive declared indexes are reserved up front so that reallocated chunks never take a
        // number another chunk claims later in the list.
        val chunkNumbers = normalizedEntries
            .map { (chunkNumber, _) -> chunkNumber }
            .filter { it > 0 }
            .toSet()
        val usedChunkNumbers = mutableSetOf<Int>()
        // Allocation starts above the highest declared index so new numbers land after existing
        // ones.
        var allocationCursor = chunkNumbers.maxOrNull() ?: 0

        // Finds the next index that is neither declared by another chunk nor already handed out.
        fun allocateChunkNumber(): Int {
            // A cursor of 0, a negative value or Int.MAX_VALUE restarts at 1, so the +1 cannot
            // overflow.
            var candidate = if (allocationCursor in 1 until Int.MAX_VALUE) {
                allocationCursor + 1
            } else {
                1
            }
            val firstCandidate = candidate
            while (true) {
                if (candidate !in chunkNumbers && usedChunkNumbers.add(candidate)) {
                    allocationCursor = candidate
                    return candidate
                }
                // Wraps from Int.MAX_VALUE to 1; returning to the first candidate means every
                // positive Int is taken.
                candidate = if (candidate == Int.MAX_VALUE) 1 else candidate + 1
                if (candidate == firstCandidate) {
                    throw IllegalStateException("No recovery chunk index is available.")
                }
            }
        }
        // Example: declared indexes [2, 2, 0] give reserved {2} and cursor 2. The first chunk
        // keeps 2. The duplicate 2 fails the add and is allocated 3. The 0 is not positive and is
        // allocated 4. The sorted output order is 2, 3, 4.
        normalizedEntries.forEach { (declaredChunkNumber, normalized) ->
            val chunkNumber = declaredChunkNumber
                .takeIf { it > 0 && usedChunkNumbers.add(it) }
                ?: allocateChunkNumber()
            normalized.put("index", chunkNumber)
        }
        normalizedEntries
            .map { (_, normalized) -> normalized }
            .sortedBy { normalized -> normalized.getInt("index") }
            .forEach(normalizedChunks::put)

        // When no chunk survived, the session's audio files are turned into pending chunks. Files
        // pass the same containment and non-empty checks and are ordered by chunk number, with
        // unnumbered files last. Example: chunk_2.wav, chunk-10.m4a, source-a.m4a become indexes
        // 1, 2, 3.
        if (normalizedChunks.length() == 0) {
            session.audioFiles
                .mapNotNull { safeSessionFile(it.path, directory, requireFile = true)?.takeIf { file -> file.length() > 0L } }
                .distinctBy(File::getCanonicalPath)
                .sortedWith(compareBy<File> { chunkNumber(it.name) ?: Long.MAX_VALUE }.thenBy { it.canonicalPath.lowercase() })
                .forEachIndexed { index, file ->
                    normalizedChunks.put(
                        JSONObject()
                            .put("index", index + 1)
                            .put("path", file.canonicalPath)
                            .put("status", "pending")
                    )
                }
        }
        manifest.put("chunks", normalizedChunks)
        // With no valid source_file, the first source-* audio file by lowercase name is used; the
        // throwaway list only satisfies the helper's parameter.
        if (!manifest.has("source_file")) {
            addIncompleteImportSource(directory, mutableListOf())
                .firstOrNull()
                ?.let { file -> manifest.put("source_file", file.canonicalPath) }
        }
        return manifest
    }

    fun delete(session: RecoverySession): Boolean {
        // Uses isWithin rather than isDirectChild, so any directory nested anywhere below a root
        // qualifies.
        val containedInRecoveryRoot = roots().any { root -> isWithin(session.directory, root) }
        if (!containedInRecoveryRoot) return false
        // When claim returns null nothing is deleted and false is returned.
        val identity = SessionOwners.claim(session.directory) ?: return false
        return try {
            session.directory.deleteRecursively()
        } finally {
            SessionOwners.release(session.directory, identity)
        }
    }

    /**
     * The default argument is evaluated at call time, so omitting it triggers a full disk scan. A
     * null session clears both keys instead of leaving a stale pointer.
     */
    fun syncLegacyPointer(prefs: SharedPreferences, preferred: RecoverySession? = latest()) {
        prefs.edit {
            if (preferred == null) {
                remove("pending_recovery_dir")
                remove("pending_recovery_summary")
            } else {
                putString("pending_recovery_dir", preferred.directory.absolutePath)
                putString("pending_recovery_summary", preferred.summary)
            }
        }
    }

    /**
     * A root is dropped when its canonical path is not inside filesDir, for example when the
     * folder is a symlink leading elsewhere.
     */
    private fun roots(): List<File> =
        listOf(File(filesDir, "recovery"), File(filesDir, "imports")).filter { isWithin(it, filesDir) }

    private fun readSession(manifestFile: File): RecoverySession? {
        if (!manifestFile.isFile) return null
        val directory = manifestFile.parentFile ?: return null
        // The manifest is the only input taken on trust; its directory must still be a direct
        // child of a root.
        if (roots().none { root -> isDirectChild(directory, root) }) return null
        return try {
            val manifest = JSONObject(manifestFile.readText())
            val requestedStatus = manifest.optString("status").trim().lowercase()
            // The manifest's trimmed, lowercased status and the directory path go to the registry,
            // whose answer decides the session status; a completed answer hides the session.
            val status = SessionOwners.registry.recoveredStatus(
                requestedStatus,
                directory.absolutePath,
            )
            if (status in COMPLETED_STATUSES) return null
            val audioFiles = mutableListOf<File>()
            val chunks =
                manifest.optJSONArray("chunks")
            if (chunks != null) {
                for (index in 0 until chunks.length()) {
                    val chunk = chunks.optJSONObject(index)
                    // Chunk paths are not canonicalized here; isWithin canonicalizes for the
                    // check, but the file is kept as written in the manifest.
                    val file = chunk?.optString("path").orEmpty()
                        .let(::File)
                        .takeIf { it.path.isNotBlank() && isWithin(it, directory) && it.isFile && it.length() > 0L }
                    if (file != null) audioFiles += file
                }
            }
            // Chunk files on disk but missing from the manifest are appended after the manifest's
            // own chunks.
            addOrphanChunks(directory, audioFiles)
            manifest.optString("source_file")
                .takeIf(String::isNotBlank)
                ?.let(::File)
                ?.takeIf { isWithin(it, directory) && it.isFile && it.length() > 0L }
                ?.let { file -> if (audioFiles.isEmpty()) audioFiles += file }

            // Falls back to partial_transcript.txt in the session directory when the manifest
            // field is blank, outside the directory or not a file.
            val partial = manifest.optString("partial_transcript_path").takeIf(String::isNotBlank)
                ?.let(::File)
                ?.takeIf { isWithin(it, directory) && it.isFile }
                ?: File(directory, "partial_transcript.txt").takeIf { isWithin(it, directory) && it.isFile }
            RecoverySession(
                directory = directory,
                modeLabel = manifest.optString("mode"),
                status = status.ifBlank { "failed" },
                error = manifest.optString("error"),
                updatedAt = manifest.optLong("updated_at", manifestFile.lastModified()),
                audioFiles = audioFiles,
                partialTranscript = partial,
                sourceType = manifest.optString("source_type")
                    .ifBlank { "microphone" },
            )
        } catch (_: Exception) {
            // Any exception while parsing or reading falls back to a scan of the directory, which
            // may still yield null when nothing usable is on disk.
            incompleteSession(
                directory = directory,
                updatedAt = manifestFile.lastModified(),
                error = "Recovery manifest was incomplete.",
            )
        }
    }

    private fun readOrphanSession(directory: File): RecoverySession? {
        if (roots().none { root -> isDirectChild(directory, root) }) return null
        return incompleteSession(
            directory = directory,
            updatedAt = directory.lastModified(),
            error = "Recovery manifest was not saved.",
        )
    }

    private fun incompleteSession(
        directory: File,
        updatedAt: Long,
        error: String,
    ): RecoverySession? {
        val audioFiles = mutableListOf<File>()
        addOrphanChunks(directory, audioFiles)
        addIncompleteImportSource(directory, audioFiles)
        val partial = File(directory, "partial_transcript.txt")
            .takeIf { isWithin(it, directory) && it.isFile }
        // A directory with no audio and no partial transcript is not reported as a session.
        if (audioFiles.isEmpty() && partial == null) return null
        return RecoverySession(
            directory = directory,
            modeLabel = "",
            status = "interrupted",
            error = error,
            updatedAt = updatedAt,
            audioFiles = audioFiles,
            partialTranscript = partial,
            sourceType = if (directory.parentFile?.name == "imports") {
                "audio_import"
            } else {
                "microphone"
            },
        )
    }

    /**
     * Looks in the session directory and its "chunks" subdirectory, the latter only when it is a
     * real directory whose canonical parent is the session. Duplicates are compared by canonical
     * file, so entries already in the list keep their position.
     */
    private fun addOrphanChunks(directory: File, audioFiles: MutableList<File>) {
        val candidates =
            directory.listFiles()
                ?.filter { it.isFile && isChunkFile(it) }
                .orEmpty()
                .toMutableList()
        val chunksDirectory = File(directory, "chunks")
        if (isDirectChild(chunksDirectory, directory)) {
            chunksDirectory.listFiles()
                ?.filter { it.isFile && isChunkFile(it) }
                ?.let(candidates::addAll)
        }
        candidates
            .filter { file ->
                isWithin(file, directory) && file.length() > 0L
            }
            .sortedWith(compareBy<File> { chunkNumber(it.name) ?: Long.MAX_VALUE }.thenBy { it.canonicalPath.lowercase() })
            .forEach { file ->
                if (audioFiles.none { existing -> existing.canonicalFile == file.canonicalFile }) {
                    audioFiles += file
                }
            }
    }

    /**
     * Appends the matching sources only when the list is still empty, but always returns all
     * matches sorted by lowercase name so callers can pick from them.
     */
    private fun addIncompleteImportSource(
        directory: File,
        audioFiles: MutableList<File>,
    ): List<File> {
        val sourcePattern = Regex(
            "source-.*\\.(m4a|wav|mp3|aac|mp4|3gp|ogg|flac)",
            RegexOption.IGNORE_CASE,
        )
        val sources =
            directory.listFiles()
                ?.filter { it.isFile && sourcePattern.matches(it.name) }
                ?.filter { source -> isWithin(source, directory) && source.length() > 0L }
                ?.sortedBy { source -> source.name.lowercase() }
                .orEmpty()
        if (audioFiles.isEmpty()) {
            audioFiles += sources
        }
        return sources
    }

    /**
     * Returns the canonical file, or null for a blank path, a path that cannot be canonicalized,
     * one outside the directory, or, when requireFile is set, a non-file.
     */
    private fun safeSessionFile(
        path: String,
        directory: File,
        requireFile: Boolean,
    ): File? {
        if (path.isBlank()) return null
        val candidate = runCatching { File(path).canonicalFile }.getOrNull() ?: return null
        return candidate.takeIf { isWithin(candidate, directory) && (!requireFile || candidate.isFile) }
    }

    private fun isChunkFile(file: File): Boolean = CHUNK_FILE.matches(file.name)

    /**
     * Returns null when the name does not match or the digits overflow a Long; callers then sort
     * that file last.
     */
    private fun chunkNumber(name: String): Long? =
        CHUNK_FILE.matchEntire(name)?.groupValues?.getOrNull(1)?.toLongOrNull()

    /**
     * Path.startsWith compares whole name elements, so "files/recovery2" is not inside
     * "files/recovery". The root itself does not count as within, and canonicalization failure
     * means false.
     */
    private fun isWithin(file: File, root: File): Boolean {
        val canonicalFile = runCatching { file.canonicalFile.toPath() }.getOrNull() ?: return false
        val canonicalRoot = runCatching { root.canonicalFile.toPath() }.getOrNull() ?: return false
        return canonicalFile.startsWith(canonicalRoot) && canonicalFile != canonicalRoot
    }

    private fun isDirectChild(file: File, root: File): Boolean {
        // The file must be an existing directory, and the root itself must lie inside filesDir.
        if (!file.isDirectory || !isWithin(root, filesDir)) return false
        val parent = runCatching { file.canonicalFile.toPath().parent }.getOrNull() ?: return false
        val canonicalRoot = runCatching { root.canonicalFile.toPath() }.getOrNull() ?: return false
        return parent == canonicalRoot
    }

    companion object {
        private const val MANIFEST_NAME = "manifest.json"
        /**
         * Matches names such as "chunk_12.wav" or "CHUNK-3.M4A", in any case; group 1 holds the
         * digits.
         */
        private val CHUNK_FILE = Regex("chunk[_-](\\d+)\\.(m4a|wav)", RegexOption.IGNORE_CASE)
        private val COMPLETED_STATUSES = setOf("complete", "completed")

        /**
         * The temp-file name carries the index padded to three digits, so index 7 gives a name
         * beginning "chunk-007-retry-" and 1234 stays "1234"; the random part keeps repeated
         * retries distinct.
         */
        internal fun createRetryTranscriptTarget(directory: File, index: Int): File {
            require(index > 0) { "Recovery chunk index must be positive." }
            val sessionRoot = directory.canonicalFile
            val target = File.createTempFile(
                "chunk-${String.format("%03d", index)}-retry-",
                ".txt",
                sessionRoot,
            ).canonicalFile
            // The created file's canonical parent must be the canonical session directory,
            // otherwise an IllegalStateException is thrown.
            check(target.toPath().parent == sessionRoot.toPath()) {
                "Recovery transcript path escaped its session."
            }
            return target
        }

        /**
         * Status is compared case-insensitively. A session stays only if it is retryable or has a
         * partial transcript. For duplicate directory paths the first occurrence is kept before
         * sorting, and the newest updatedAt comes first.
         */
        internal fun sortRecoverable(sessions: List<RecoverySession>): List<RecoverySession> =
            sessions
                .filter { session ->
                    session.status.lowercase() !in COMPLETED_STATUSES &&
                        (session.isRetryable || session.partialTranscript != null)
                }
                .distinctBy { session -> session.directory.absolutePath }
                .sortedByDescending { session -> session.updatedAt }
    }
}
