/*
 * Splits an imported audio file into ordered chunk files under a session's chunks directory, each
 * bounded by roughly 8 MiB and 240 seconds. prepare picks the route. WAV files are cut by byte
 * range into standalone WAV files that reuse the source's format block. Other formats are returned
 * whole when already small and short, or are otherwise remuxed sample by sample into MPEG-4 files
 * with MediaExtractor and MediaMuxer. Each chunk carries a 1-based index and a duration in
 * seconds, and failures surface as exceptions rather than lists.
 */
package com.zalnetro.android.core

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer

object AudioImportChunker {
    /**
     * Byte ceiling per chunk, 8,388,608 bytes.
     */
    private const val MAX_CHUNK_BYTES = 8L * 1024L * 1024L
    /**
     * Time ceiling per chunk in microseconds, the unit MediaExtractor sample times use.
     */
    private const val TARGET_CHUNK_US = 240L * 1_000_000L

    /**
     * Returns chunks in playback order; on the non-WAV path the only chunk may be the source file
     * itself, so a chunk's file is not always inside the chunks directory.
     */
    fun prepare(source: File, sessionDirectory: File): List<AudioImportChunk> {
        require(source.isFile && source.length() > 0L) { "Selected audio file was empty." }
        return if (source.extension.equals("wav", ignoreCase = true)) {
            // Cleared and recreated because chunk names restart at chunk-001, and files from an
            // earlier run would otherwise sit beside the new ones.
            val directory = File(sessionDirectory, "chunks").apply {
                deleteRecursively()
                mkdirs()
            }
            splitWave(source, directory)
        } else {
            // This is 0.0 when no duration can be read, which lets a small file pass the next
            // check as one chunk.
            val duration = mediaDurationSeconds(source)
            if (source.length() <= MAX_CHUNK_BYTES && duration <= TARGET_CHUNK_US / 1_000_000.0) {
                listOf(AudioImportChunk(1, source, duration))
            } else {
                val directory = File(sessionDirectory, "chunks").apply {
                    deleteRecursively()
                    mkdirs()
                }
                val chunks = splitMuxableAudio(source, directory)
                // Fewer than two chunks from a file over the byte limit means the remux produced
                // no split, and this is rejected instead of returning one chunk that may still be
                // too large.
                if (chunks.size < 2 && source.length() > MAX_CHUNK_BYTES) {
                    error(
                        "This audio format could not be split safely on Android. " +
                            "Convert it to M4A or WAV and try again.",
                    )
                }
                // An empty result, meaning no samples were written, falls back to the untouched
                // source as chunk 1.
                chunks.ifEmpty { listOf(AudioImportChunk(1, source, duration)) }
            }
        }
    }

    /**
     * Copies the first audio track's compressed samples into successive MPEG-4 files, without
     * decoding them. Example: a 10-minute stream at 128 kbps writes about 16,000 bytes per second,
     * so 240 s is about 3.84 MB and the time limit cuts first, giving chunks that start at 0, 240
     * and 480 s.
     */
    private fun splitMuxableAudio(source: File, directory: File): List<AudioImportChunk> {
        val extractor = MediaExtractor()
        val chunks = mutableListOf<AudioImportChunk>()
        // At most one muxer is open at a time, and null means no chunk is in progress.
        var muxer: MediaMuxer? = null
        var outputTrack = -1
        var activeFile: File? = null
        var activeStartUs = -1L
        var activeLastUs = -1L
        var activeBytes = 0L

        // The muxer is nulled in finally so that a throwing stop isn't stopped again by the catch
        // block below. Chunks without a file, a start time or any bytes are deleted and not
        // counted, so indices stay consecutive.
        fun finishChunk() {
            val writer = muxer ?: return
            try {
                writer.stop()
            } finally {
                writer.release()
                muxer = null
            }
            val file = activeFile
            val start = activeStartUs
            if (file == null || start < 0L || file.length() <= 0L) {
                file?.delete()
            } else {
                // This is the span from the first to the last sample timestamp; for example,
                // samples at 0 and 239,977,000 µs give 239.977 s.
                val durationSeconds = ((activeLastUs - start).coerceAtLeast(0L)) / 1_000_000.0
                chunks += AudioImportChunk(chunks.size + 1, file, durationSeconds)
            }
        }

        // Call only when no muxer is open; the track is added and the muxer started before any
        // sample is written to it.
        fun startChunk(format: MediaFormat, timeUs: Long) {
            val file = File(directory, "chunk-${"%03d".format(chunks.size + 1)}.m4a")
            activeFile = file
            val writer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer = writer
            outputTrack = writer.addTrack(format)
            writer.start()
            activeStartUs = timeUs
            activeLastUs = timeUs
            activeBytes = 0L
        }

        try {
            extractor.setDataSource(source.absolutePath)
            // Only the first track whose MIME type begins with audio/ is copied.
            val track = (0 until extractor.trackCount).firstOrNull { index ->
                extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
                    ?.startsWith("audio/") == true
            } ?: error("The selected file does not contain a readable audio track.")
            val format = extractor.getTrackFormat(track)
            extractor.selectTrack(track)

            // Sized from the track's reported maximum sample size (default 1 MiB), but never below
            // 64 KiB.
            val buffer = ByteBuffer.allocateDirect(
                maxOf(format.getIntegerOrDefault(MediaFormat.KEY_MAX_INPUT_SIZE, 1_048_576), 64 * 1024),
            )
            val info = MediaCodec.BufferInfo()

            while (true) {
                val sampleTime = extractor.sampleTime
                // A negative sample time means the extractor has no more samples.
                if (sampleTime < 0L) break
                if (muxer == null) startChunk(format, sampleTime)

                // This is checked before writing, so the sample that crosses a limit opens the
                // next chunk and a chunk can exceed 8 MiB by less than one sample; requiring
                // activeBytes > 0 stops an empty chunk from being split.
                val shouldSplit = activeBytes > 0L &&
                    (sampleTime - activeStartUs >= TARGET_CHUNK_US || activeBytes >= MAX_CHUNK_BYTES)
                if (shouldSplit) {
                    finishChunk()
                    startChunk(format, sampleTime)
                }

                buffer.clear()
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) break
                val flags = if ((extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                    MediaCodec.BUFFER_FLAG_KEY_FRAME
                } else {
                    0
                }
                // Timestamps are rebased so every chunk starts at zero.
                info.set(0, size, sampleTime - activeStartUs, flags)
                muxer!!.writeSampleData(outputTrack, buffer, info)
                activeBytes += size
                activeLastUs = sampleTime
                extractor.advance()
            }

            // Closes the last chunk, which the loop leaves open.
            finishChunk()
            return chunks
        } catch (error: Exception) {
            try {
                muxer?.stop()
            } catch (_: Exception) {
            }
            try {
                muxer?.release()
            } catch (_: Exception) {
            }
            // Removes every file in the directory, including chunks already finished, so a failed
            // split leaves no partial set.
            directory.listFiles()?.forEach { it.delete() }
            throw IllegalStateException("Android could not split this audio file: ${error.message}", error)
        } finally {
            extractor.release()
        }
    }

    /**
     * Needs a RIFF/WAVE header, a fmt block of 16 to 4096 bytes and a non-empty data block; other
     * blocks are skipped.
     */
    private fun splitWave(source: File, directory: File): List<AudioImportChunk> =
        RandomAccessFile(source, "r").use { wave ->
            require(wave.length() >= 12L && wave.readAscii(4) == "RIFF") { "The WAV file is invalid." }
            wave.skipBytes(4)
            require(wave.readAscii(4) == "WAVE") { "The WAV file is invalid." }

            var formatBytes: ByteArray? = null
            var dataOffset = 0L
            var dataSize = 0L
            while (wave.filePointer + 8L <= wave.length()) {
                val id = wave.readAscii(4)
                // Masked to an unsigned 32-bit value, since sizes of 2 GiB or more read as
                // negative Ints.
                val size = wave.readLittleEndianInt().toLong() and 0xffff_ffffL
                val payloadOffset = wave.filePointer
                when (id) {
                    "fmt " -> {
                        require(size in 16L..4096L) { "The WAV format block is invalid." }
                        formatBytes = ByteArray(size.toInt())
                        wave.readFully(formatBytes)
                    }
                    "data" -> {
                        dataOffset = payloadOffset
                        // Clipped to the bytes actually present, so a declared size larger than
                        // the file never drives reads past its end.
                        dataSize = minOf(size, wave.length() - dataOffset)
                        // Scanning stops here, so a fmt block placed after data is never read and
                        // the file is rejected.
                        break
                    }
                }
                // RIFF chunks are padded to an even number of bytes.
                wave.seek(payloadOffset + size + (size and 1L))
            }

            val format = formatBytes ?: error("The WAV format block is missing.")
            require(dataOffset > 0L && dataSize > 0L) { "The WAV audio block is missing." }
            // Average bytes per second and block alignment sit at offsets 8 and 12 of the fmt
            // block, and both are forced to at least 1 so later divisions stay defined.
            val byteRate = format.littleEndianInt(8).coerceAtLeast(1)
            val blockAlign = format.littleEndianShort(12).coerceAtLeast(1).toLong()
            // For 44.1 kHz 16-bit stereo, byteRate is 176,400 and blockAlign is 4. Since 176,400 ×
            // 240 = 42,336,000 exceeds 8,388,608, each chunk carries 8,388,608 bytes (about 47.55
            // s), and the last chunk takes the remainder.
            val maxPayload = minOf(MAX_CHUNK_BYTES, byteRate * (TARGET_CHUNK_US / 1_000_000L))
            // Chunk sizes stay a multiple of the block alignment so no sample frame is split.
            val chunkPayload = (maxPayload / blockAlign * blockAlign).coerceAtLeast(blockAlign)
            val chunks = mutableListOf<AudioImportChunk>()
            val buffer = ByteArray(64 * 1024)
            wave.seek(dataOffset)

            var remaining = dataSize
            while (remaining > 0L) {
                val payload = minOf(chunkPayload, remaining)
                val file = File(directory, "chunk-${"%03d".format(chunks.size + 1)}.wav")
                RandomAccessFile(file, "rw").use { output ->
                    output.writeAscii("RIFF")
                    // The RIFF size counts everything after this field: 4 for WAVE, 8 plus the
                    // padded fmt block, and 8 plus the payload. With a 16-byte fmt block and
                    // 8,388,608 bytes, that is 8,388,644.
                    output.writeLittleEndianInt(
                        20 + format.size + (format.size and 1) + payload.toInt(),
                    )
                    output.writeAscii("WAVE")
                    output.writeAscii("fmt ")
                    output.writeLittleEndianInt(format.size)
                    output.write(format)
                    // The pad byte keeps the data block at an even offset when the fmt block has
                    // odd length.
                    if (format.size and 1 == 1) output.write(0)
                    output.writeAscii("data")
                    output.writeLittleEndianInt(payload.toInt())
                    var left = payload
                    // Reads from the source's current position, which advances in step, so
                    // successive chunks take consecutive byte ranges.
                    while (left > 0L) {
                        val read = wave.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                        if (read <= 0) error("The WAV file ended unexpectedly.")
                        output.write(buffer, 0, read)
                        left -= read
                    }
                }
                chunks += AudioImportChunk(chunks.size + 1, file, payload / byteRate.toDouble())
                remaining -= payload
            }
            chunks
        }

    /**
     * Converts the container's duration from milliseconds to seconds; a missing value or any
     * failure yields 0.0.
     */
    private fun mediaDurationSeconds(file: File): Double {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toDoubleOrNull()
                ?.div(1000.0)
                ?: 0.0
        } catch (_: Exception) {
            0.0
        } finally {
            retriever.release()
        }
    }

    /**
     * Falls back to default when the key is absent or can't be read as an integer.
     */
    private fun MediaFormat.getIntegerOrDefault(key: String, default: Int): Int =
        if (containsKey(key)) runCatching { getInteger(key) }.getOrDefault(default) else default

    private fun RandomAccessFile.readAscii(length: Int): String =
        ByteArray(length).also { readFully(it) }.toString(Charsets.US_ASCII)

    private fun RandomAccessFile.writeAscii(value: String) {
        write(value.toByteArray(Charsets.US_ASCII))
    }

    /**
     * Bytes are read lowest first, and the top byte can make the result negative, which the
     * chunk-size reader masks off.
     */
    private fun RandomAccessFile.readLittleEndianInt(): Int =
        readUnsignedByte() or (readUnsignedByte() shl 8) or (readUnsignedByte() shl 16) or (readUnsignedByte() shl 24)

    private fun RandomAccessFile.writeLittleEndianInt(value: Int) {
        write(value and 0xff)
        write((value ushr 8) and 0xff)
        write((value ushr 16) and 0xff)
        write((value ushr 24) and 0xff)
    }

    /**
     * Offsets 8 and 12 are always in range here, because the fmt block is at least 16 bytes.
     */
    private fun ByteArray.littleEndianInt(offset: Int): Int =
        (this[offset].toInt() and 0xff) or
            ((this[offset + 1].toInt() and 0xff) shl 8) or
            ((this[offset + 2].toInt() and 0xff) shl 16) or
            ((this[offset + 3].toInt() and 0xff) shl 24)

    private fun ByteArray.littleEndianShort(offset: Int): Int =
        (this[offset].toInt() and 0xff) or ((this[offset + 1].toInt() and 0xff) shl 8)
}
