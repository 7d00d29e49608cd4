/*
 * Exercises the core recovery and import rules against a temporary files directory. It covers
 * splitting WAV imports into chunks, listing, finding, deleting and retrying sessions under
 * recovery/, session leases, the ordering rules of RecoverySafety, and saved session settings with
 * speaker-label checks. Each test builds its folders through session, and tearDown removes the
 * whole temporary tree afterwards, so no test sees another's files.
 */
package com.zalnetro.android

import com.zalnetro.android.core.AudioImportChunker
import com.zalnetro.android.core.DiarizationUtils
import com.zalnetro.android.core.RecoveryChunkRecord
import com.zalnetro.android.core.RecoverySafety
import com.zalnetro.android.core.RecoveryStore
import com.zalnetro.android.core.SessionOwners
import com.zalnetro.android.core.SessionSettings
import com.zalnetro.android.core.WritingContext
import com.zalnetro.android.core.ZalnetroMode
import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RecoveryRulesTest {
    /**
     * JUnit creates a new instance for every test method, so each test gets its own fresh
     * temporary directory.
     */
    private val files: File = Files.createTempDirectory("files").toFile()

    @After
    fun tearDown() {
        files.deleteRecursively()
    }

    /**
     * Creates files/root/name along with any missing parents, giving each test its own imports or
     * recovery tree.
     */
    private fun session(root: String, name: String) = File(files, "$root/$name").apply { mkdirs() }

    @Test
    fun wavIsSplitIntoValidChunksOfAtMostFourMinutes() {
        val dir = session("imports", "a")
        val chunks = AudioImportChunker.prepare(TestHost.wav(File(dir, "source-x.wav"), 500.0), dir)
        // 500 seconds split at the 240-second limit gives 240 + 240 + 20, and chunk indexes start
        // at 1.
        assertEquals(listOf(240.0, 240.0, 20.0), chunks.map { it.durationSeconds })
        assertEquals(listOf(1, 2, 3), chunks.map { it.index })
        val last = chunks.last().file.readBytes()
        assertEquals("chunk-003.wav", chunks.last().file.name)
        // 20 seconds at TestHost.wav's default of 8,000 Hz, 16-bit mono, is 20 × 8,000 × 2 =
        // 320,000 data bytes, plus the 44-byte header.
        assertEquals(44 + 320_000, last.size)
        assertEquals("RIFF", String(last, 0, 4))
        // Bytes 4 to 7 hold the little-endian RIFF size, which is the file length minus 8: 320,044
        // − 8 = 320,036. This shows the last chunk's header was written for its own length, not
        // the source's.
        assertEquals(320_036, (0..3).sumOf { (last[4 + it].toInt() and 0xff) shl (8 * it) })
        assertEquals("data", String(last, 36, 4))
        // A file that does not exist is expected to be reported as empty with
        // IllegalArgumentException. A RIFF file without readable chunks instead gives
        // IllegalStateException.
        assertEquals("Selected audio file was empty.", assertThrows(IllegalArgumentException::class.java) {
            AudioImportChunker.prepare(File(dir, "none.wav"), dir)
        }.message)
        File(dir, "bad.wav").writeText("RIFFxxxxWAVEjunk")
        assertThrows(IllegalStateException::class.java) { AudioImportChunker.prepare(File(dir, "bad.wav"), dir) }
    }

    @Test
    fun storeListsOrphansHidesCompletedAndRejectsEscapes() {
        val orphan = session("recovery", "orphan")
        File(orphan, "chunk_002.m4a").writeText("audio")
        val done = session("recovery", "done")
        File(done, "chunk-001.m4a").writeText("audio")
        File(done, "manifest.json").writeText(JSONObject().put("status", "complete").toString())
        val outside = Files.createTempDirectory("outside").toFile().apply { File(this, "chunk-001.m4a").writeText("audio") }
        Files.createSymbolicLink(File(files, "recovery/link").toPath(), outside.toPath())
        val store = RecoveryStore(files)
        val sessions = store.listSessions()
        // Only the orphan is listed. done is hidden by its complete status, and link is skipped
        // because it is a symbolic link resolving outside files, even though it holds a chunk.
        assertEquals(listOf(orphan.canonicalPath), sessions.map { it.directory.canonicalPath })
        // The orphan has audio but no manifest.json; that is reported as its error while it still
        // counts as retryable.
        assertEquals("Recovery manifest was not saved.", sessions.single().error)
        assertTrue(sessions.single().isRetryable)
        // Both find and delete refuse a directory that resolves outside the recovery root, even
        // when handed a session copy that points there.
        assertNull(store.find(File(files, "recovery/link").path))
        assertFalse(store.delete(sessions.single().copy(directory = outside)))
        // Removes the outside directory, which tearDown does not reach because it lies outside
        // files.
        assertTrue(outside.deleteRecursively())
    }

    @Test
    fun retryManifestRenumbersChunksAndDropsOnesOutsideTheSession() {
        val dir = session("recovery", "s")
        val a = File(dir, "chunk-001.m4a").apply { writeText("a") }
        val b = File(dir, "chunk-002.m4a").apply { writeText("b") }
        // The chunks are out of order: b has index 0, a has index 3, and a third entry points
        // outside the session.
        val chunks = JSONArray()
            .put(JSONObject().put("index", 0).put("path", b.path))
            .put(JSONObject().put("index", 3).put("path", a.path))
            .put(JSONObject().put("index", 3).put("path", "/etc/passwd"))
        File(dir, "manifest.json").writeText(JSONObject().put("status", "failed").put("chunks", chunks).put("source_file", "../x").toString())
        val store = RecoveryStore(files)
        val manifest = store.retryManifest(store.listSessions().single())!!
        val result = manifest.getJSONArray("chunks")
        // Expected result: a keeps index 3, b's index 0 becomes 4 (one above the highest kept
        // index), the /etc/passwd entry is dropped, and paths come back canonical.
        assertEquals(listOf(3 to a.canonicalPath, 4 to b.canonicalPath), List(result.length()) { result.getJSONObject(it).let { c -> c.getInt("index") to c.getString("path") } })
        // A source_file that climbs out with ../ is expected to be removed from the retry
        // manifest.
        assertFalse(manifest.has("source_file"))
    }

    @Test
    fun sessionsInUseAreNotRetryable() {
        val dir = session("recovery", "busy")
        File(dir, "chunk-001.m4a").writeText("a")
        File(dir, "manifest.json").writeText(JSONObject().put("status", "recording").toString())
        // While the lease is held, the session is left out of the listing. After release, the same
        // session appears and its recording status is reported as interrupted.
        val lease = SessionOwners.claim(dir)!!
        try {
            assertEquals(emptyList<Any>(), RecoveryStore(files).listSessions())
        } finally {
            SessionOwners.release(dir, lease)
        }
        assertEquals("interrupted", RecoveryStore(files).listSessions().single().status)
    }

    @Test
    fun recoverySafetyRules() {
        // Both lists have one element, yet only chunk 1 is accepted, so list size alone does not
        // decide.
        assertTrue(RecoverySafety.canUseSingleRequest(listOf(1)))
        assertFalse(RecoverySafety.canUseSingleRequest(listOf(2)))
        val appended = RecoverySafety.appendOrphans(
            listOf(RecoveryChunkRecord(1, "/s/a"), RecoveryChunkRecord(3, "/s/c")),
            listOf(File("/s/e"), File("/s/a"), File("/s/d")),
        )
        // Files not already recorded are appended above the highest index, 3, in path order: /s/d
        // gets 4 and /s/e gets 5. /s/a is already recorded and is skipped.
        assertEquals(listOf(1 to "/s/a", 3 to "/s/c", 4 to "/s/d", 5 to "/s/e"), appended.map { it.index to it.path })
        val steps = mutableListOf<String>()
        // A failing stop does not prevent persist, and a failing persist does not prevent release.
        // The false return reports that a step failed.
        assertFalse(RecoverySafety.finishCapture({ error("stop") }, { steps += "persist"; error("disk") }, { steps += "release" }))
        assertEquals(listOf("persist", "release"), steps)
        val target = File(files, "partial.m4a")
        // Copying an empty stream is expected to throw, yet the partially written target must
        // remain on disk.
        assertThrows(IllegalStateException::class.java) { RecoverySafety.copyKeepingPartial("".byteInputStream(), target) }
        assertTrue(target.exists())
    }

    @Test
    fun sessionSettingsRoundTripAndSpeakerWarnings() {
        // Every field gets a distinct value, so a swapped or dropped field would break equality
        // after the round trip.
        val settings = SessionSettings(ZalnetroMode.NOTES, WritingContext("s", "v", "c", "a=b", "de", "en"), true, false, true)
        settings.save(files)
        assertEquals(settings, SessionSettings.load(files))
        // A directory with no saved settings loads as null rather than as defaults.
        assertNull(SessionSettings.load(File(files, "missing")))
        // Expected count is 2. Speaker A and speaker a are one label regardless of case and
        // leading space, Speaker 2 is a second, and a label that does not start its line is
        // ignored.
        assertEquals(2, DiarizationUtils.speakerCount("Speaker A: hi\n speaker a: yo\nSpeaker 2: ok\nnot Speaker 3: x"))
        // Missing labels warn only in MEETING mode. CLEAN gets null, and two labelled speakers in
        // MEETING also give no warning.
        assertNull(DiarizationUtils.warning("no labels", ZalnetroMode.CLEAN))
        assertEquals(
            "Speaker labels were not returned. Zalnetro saved the best available transcript.",
            DiarizationUtils.warning("no labels", ZalnetroMode.MEETING),
        )
        assertNull(DiarizationUtils.warning("Speaker 1: a\nSpeaker 2: b", ZalnetroMode.MEETING))
    }
}
