package com.zalnetro.android

import com.zalnetro.stubs.BackendStandIn
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection

/** What the tests need of the host: Android's HTTP methods, the backend stand-in, audio files. */
object TestHost {
    const val EMAIL = "ada@example.com"
    const val PASSWORD = "correct horse"
    const val INACTIVE_EMAIL = "bob@example.com"

    /** Android's HttpURLConnection sends PATCH; the JVM's refuses it unless it is in its list. */
    fun allowPatch() {
        val field = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val methods = field.get(null) as Array<String>
        if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
    }

    fun standIn(): BackendStandIn {
        allowPatch()
        return BackendStandIn(
            0,
            listOf(BackendStandIn.Account(EMAIL, PASSWORD), BackendStandIn.Account(INACTIVE_EMAIL, PASSWORD, active = false)),
        )
    }

    /** A 16-bit mono PCM WAV of the given length (silence is still audio). */
    fun wav(file: File, seconds: Double, sampleRate: Int = 8_000): File {
        val data = (seconds * sampleRate).toInt() * 2
        RandomAccessFile(file, "rw").use { out ->
            out.setLength(0)
            fun int(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
            fun short(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
            out.write("RIFF".toByteArray()); int(36 + data); out.write("WAVEfmt ".toByteArray())
            int(16); short(1); short(1); int(sampleRate); int(sampleRate * 2); short(2); short(16)
            out.write("data".toByteArray()); int(data)
            out.write(ByteArray(data) { (it % 7).toByte() })
        }
        return file
    }
}
