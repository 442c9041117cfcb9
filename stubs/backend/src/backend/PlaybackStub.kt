/*
 * Stand-in for the backend's playback side (part of the backend stand-in): the streams that the
 * playback descriptors (playback.json) name, and the watch-history positions that the player posts.
 */
package backend

/** The answers that are made rather than read from the data folder: a type and a body, or null. */
internal object PlaybackStub {
    private val STREAM = Regex("streams/(\\d+)\\.wav")

    fun answer(path: String, posted: List<Pair<String, String>>): Pair<String, ByteArray>? {
        STREAM.matchEntire(path)?.let { return "audio/wav" to silence(it.groupValues[1].toInt()) }
        if (path.startsWith("progress/")) return posted.lastOrNull { it.first == path }?.let { "application/json" to it.second.toByteArray() }
        return null
    }

    /** [seconds] of silence as a WAV file: 8 kHz, 8-bit mono PCM. */
    private fun silence(seconds: Int): ByteArray {
        val size = seconds * RATE
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + size).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(RATE).putInt(RATE).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(size)
        return header.array() + ByteArray(size) { 0x80.toByte() }
    }

    private const val RATE = 8000
}
