/*
 * Identifies an audio container from the first bytes of a file and computes a SHA-256 over only
 * the parts that carry audio, skipping tags and metadata. readFileHead reads the start of a file,
 * extending past a leading ID3v2 tag. detectFormat turns those bytes into a FormatSniffResult, and
 * computeHash then sends the whole file to one per-container strategy chosen by AudioFormat. Each
 * strategy feeds byte ranges into a digest created for that call and reports success, and a failed
 * strategy makes computeHash return null. The object holds no state, so calls are independent.
 */
package app.renlevo.desktop.librarydoctor

import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

object AudioContentHasher {

    /**
     * Masks away the sign, because Kotlin bytes are signed: byte 0xFF is -1, and -1 and 0xFF gives
     * 255.
     */
    private fun ByteArray.readUnsignedByte(i: Int): Int = this[i].toInt() and 0xFF

    /**
     * Encodes with ISO-8859-1 so each character is exactly one byte. Returns false, never throws,
     * when i is negative or the pattern would run past the end.
     */
    private fun ByteArray.matchesAt(i: Int, asciiStr: String): Boolean {
        val bytes = asciiStr.toByteArray(Charsets.ISO_8859_1)
        if (i < 0 || this.size < i + bytes.size) return false
        for (j in bytes.indices) {
            if (this[i + j] != bytes[j]) return false
        }
        return true
    }

    /**
     * The same bounds-checked comparison, for signatures that contain non-ASCII bytes.
     */
    private fun ByteArray.matchesAt(i: Int, bytes: ByteArray): Boolean {
        if (i < 0 || this.size < i + bytes.size) return false
        for (j in bytes.indices) {
            if (this[i + j] != bytes[j]) return false
        }
        return true
    }

    /**
     * Checks run in order and the first match wins, so the loose MP3 frame-sync test comes last.
     * Fewer than 12 bytes gives null, because later checks read up to index 11 without bounds
     * checks.
     */
    fun detectFormat(headerBytes: ByteArray): FormatSniffResult? {
        if (headerBytes.size < 12) return null

        // FLAC
        if (headerBytes.matchesAt(0, "fLaC")) {
            return wrapFormat(AudioFormat.FLAC)
        }

        // M4A: ftyp box
        if (headerBytes.matchesAt(4, "ftyp")) {
            return wrapFormat(AudioFormat.M4A)
        }

        // Ogg containers
        if (headerBytes.matchesAt(0, "OggS") && headerBytes.size > 27) {
            val nSegments = headerBytes.readUnsignedByte(26)
            // The first packet begins after the 27-byte page header and one lacing byte per
            // segment; with 1 segment it starts at offset 28.
            val headerOffset = 27 + nSegments

            val vorbisSig = byteArrayOf(0x01) + "vorbis".toByteArray(Charsets.UTF_8)
            if (headerBytes.matchesAt(headerOffset, vorbisSig)) {
                return wrapFormat(AudioFormat.OGG_VORBIS)
            }
            if (headerBytes.matchesAt(headerOffset, "OpusHead")) {
                return wrapFormat(AudioFormat.OPUS)
            }
            if (headerBytes.matchesAt(headerOffset, "Speex   ")) {
                return wrapFormat(AudioFormat.SPEEX)
            }
            val oggFlacSig = byteArrayOf(0x7F) + "FLAC".toByteArray(Charsets.UTF_8)
            if (headerBytes.matchesAt(headerOffset, oggFlacSig)) {
                return wrapFormat(AudioFormat.OGG_FLAC)
            }
            // An Ogg page with an unrecognised codec header ends detection here instead of falling
            // through to the other checks.
            return null
        }

        // DSF
        if (headerBytes.matchesAt(0, "DSD ") &&
            headerBytes.readUnsignedByte(4) == 0x1C &&
            (5..11).all { headerBytes[it] == 0x00.toByte() }
        ) {
            // Bytes 4 to 11 hold the first chunk size as a 64-bit little-endian value, so 0x1C
            // followed by seven zero bytes means exactly 28.
            return wrapFormat(AudioFormat.DSF)
        }

        // DSDIFF
        if (headerBytes.matchesAt(0, "FRM8") && headerBytes.matchesAt(12, "DSD ")) {
            return wrapFormat(AudioFormat.DSDIFF)
        }

        // Matroska / WebM
        if (headerBytes.readUnsignedByte(0) == 0x1A &&
            headerBytes.readUnsignedByte(1) == 0x45 &&
            headerBytes.readUnsignedByte(2) == 0xDF &&
            headerBytes.readUnsignedByte(3) == 0xA3
        ) {
            // Only the first 64 bytes are searched for the doctype, so an EBML file without either
            // word there yields null.
            val segment = headerBytes.copyOf(minOf(64, headerBytes.size))
            if (segment.containsString("matroska") || segment.containsString("webm")) {
                return wrapFormat(AudioFormat.MATROSKA)
            }
            return null
        }

        // WAV
        if (headerBytes.matchesAt(0, "RIFF") && headerBytes.matchesAt(8, "WAVE")) {
            return wrapFormat(AudioFormat.WAV)
        }

        // AIFF / AIFC
        if (headerBytes.matchesAt(0, "FORM") &&
            (headerBytes.matchesAt(8, "AIFF") || headerBytes.matchesAt(8, "AIFC"))
        ) {
            return wrapFormat(AudioFormat.AIFF)
        }

        // ID3v2 prefixed MP3 / APE
        detectId3Format(headerBytes)?.let { return it }

        // APE, WavPack, Musepack or TTA at offset 0
        detectApeFormat(headerBytes, 0)?.let { return wrapFormat(it) }

        // WMA (ASF GUID)
        val wmaGuid = byteArrayOf(
            0x30.toByte(), 0x26.toByte(), 0xB2.toByte(), 0x75.toByte(),
            0x8E.toByte(), 0x66.toByte(), 0xCF.toByte(), 0x11.toByte(),
            0xA6.toByte(), 0xD9.toByte(), 0x00.toByte(), 0xAA.toByte(),
            0x00.toByte(), 0x62.toByte(), 0xCE.toByte(), 0x6C.toByte()
        )
        // Matches the 16-byte ASF header object GUID at offset 0.
        if (headerBytes.size >= 16 && headerBytes.matchesAt(0, wmaGuid)) {
            return wrapFormat(AudioFormat.WMA)
        }

        // MP3 / ADTS sync bytes
        if (headerBytes.readUnsignedByte(0) == 0xFF && (headerBytes.readUnsignedByte(1) and 0xE0) == 0xE0) {
            // 0xFF plus the top three bits of the next byte is frame sync. Mask 0xF6 keeps the
            // sync bits and the two layer bits, so layer 00 selects ADTS. For example 0xF1 and
            // 0xF6 is 0xF0, giving ADTS, while 0xFB gives 0xF2, giving MP3.
            if ((headerBytes.readUnsignedByte(1) and 0xF6) == 0xF0) {
                return wrapFormat(AudioFormat.ADTS)
            }
            return wrapFormat(AudioFormat.MP3)
        }

        return null
    }

    /**
     * Shared by the offset-0 check and the check after an ID3v2 tag. "MP+" is a 3-byte prefix
     * match.
     */
    private fun detectApeFormat(headerBytes: ByteArray, offset: Int): AudioFormat? {
        return when {
            headerBytes.matchesAt(offset, "MAC ") -> AudioFormat.APE
            headerBytes.matchesAt(offset, "wvpk") -> AudioFormat.WAVPACK
            headerBytes.matchesAt(offset, "MPCK") -> AudioFormat.MUSEPACK
            headerBytes.matchesAt(offset, "MP+") -> AudioFormat.MUSEPACK
            headerBytes.matchesAt(offset, "TTA1") -> AudioFormat.TRUE_AUDIO
            else -> null
        }
    }

    /**
     * Looks at the bytes just past the tag, which readFileHead places at the tag's end offset. A
     * tag whose size cannot be parsed still counts as MP3.
     */
    private fun detectId3Format(headerBytes: ByteArray): FormatSniffResult? {
        if (headerBytes.size >= 10 &&
            headerBytes.readUnsignedByte(0) == 0x49 &&  // I
            headerBytes.readUnsignedByte(1) == 0x44 &&  // D
            headerBytes.readUnsignedByte(2) == 0x33     // 3
        ) {
            val id3Size = readId3Size(headerBytes, 0)
            if (id3Size != null) {
                detectApeFormat(headerBytes, id3Size)?.let {
                    return FormatSniffResult.RecognizedFormat(it)
                }

                // The explicit length check is needed because readUnsignedByte does no bounds
                // checking.
                if (headerBytes.size >= id3Size + 2 &&
                    headerBytes.readUnsignedByte(id3Size) == 0xFF &&
                    (headerBytes.readUnsignedByte(id3Size + 1) and 0xF6) == 0xF0
                ) {
                    return FormatSniffResult.RecognizedFormat(AudioFormat.ADTS)
                }

                return FormatSniffResult.RecognizedFormat(AudioFormat.MP3)
            }
            return FormatSniffResult.RecognizedFormat(AudioFormat.MP3)
        }
        return null
    }

    /**
     * Returns the absolute offset just past the tag. The size is four 7-bit groups, so any byte of
     * 128 or more gives null. Size bytes 00 00 02 01 give (2 shl 7) or 1 = 257, so a tag at offset
     * 0 ends at 267. The footer flag, 0x10 in byte 5, adds another 10.
     */
    fun readId3Size(headerBytes: ByteArray, offset: Int): Int? {
        if (headerBytes.size < offset + 10 ||
            headerBytes.readUnsignedByte(offset) != 0x49 ||     // I
            headerBytes.readUnsignedByte(offset + 1) != 0x44 || // D
            headerBytes.readUnsignedByte(offset + 2) != 0x33    // 3
        ) return null

        val sizeBytes = (6..9).map { headerBytes.readUnsignedByte(offset + it) }
        if (sizeBytes.any { it >= 128 }) return null

        val bodySize = sizeBytes.fold(0) { acc, b -> (acc shl 7) or b }
        val hasFooter = (headerBytes.readUnsignedByte(offset + 5) and 0x10) != 0
        return offset + 10 + bodySize + if (hasFooter) 10 else 0
    }

    /**
     * The first metadata block starts at 8, after the 4-byte marker and the 4-byte block header.
     * Bytes 26 to 41 are therefore STREAMINFO bytes 18 to 33, which the FLAC format defines as the
     * MD5 of the decoded audio.
     */
    fun extractFlacStreamInfo(headerBytes: ByteArray): ByteArray? {
        if (headerBytes.size < 42) return null
        if (!headerBytes.matchesAt(0, "fLaC")) return null

        // 0x7F drops the last-block flag, leaving the block type, which must be 0 for STREAMINFO.
        val firstBlockType = headerBytes.readUnsignedByte(4) and 0x7F
        if (firstBlockType != 0) return null

        val blockSize = (
                (headerBytes.readUnsignedByte(5) shl 16) or
                        (headerBytes.readUnsignedByte(6) shl 8) or
                        headerBytes.readUnsignedByte(7)
                )
        // STREAMINFO is 34 bytes, so a shorter declared length is rejected.
        if (blockSize < 34) return null

        return headerBytes.copyOfRange(26, 42)
    }

    /**
     * A file shorter than upTo is returned whole. The result can be longer than upTo when an ID3v2
     * tag is present.
     */
    fun readFileHead(path: Path, upTo: Int = 64): ByteArray {
        val raf = RandomAccessFile(path.toFile(), "r")
        return raf.use { reader ->
            // Read at most 'upTo' bytes from the start of the file
            val initBuffer = ByteArray(minOf(upTo.toLong(), reader.length()).toInt())
            reader.readFully(initBuffer)

            // If an ID3v2 tag reaches past the buffer, place up to 16 bytes that follow the tag at the tag's end offset
            val id3Size = readId3Size(initBuffer, 0)
            // For example, with upTo 64 and a tag ending at 2048, copyOf(2048) zero-pads the
            // buffer. Up to 16 following bytes are then appended, giving 2064 bytes with the
            // post-tag bytes at index 2048, where detectId3Format reads.
            if (id3Size != null && id3Size + 16 > initBuffer.size && id3Size < reader.length()) {
                reader.seek(id3Size.toLong())
                val tagContent = ByteArray(minOf(16L, reader.length() - id3Size).toInt())
                reader.readFully(tagContent)
                initBuffer.copyOf(id3Size) + tagContent
            } else {
                initBuffer
            }
        }
    }

    /**
     * A fresh digest per call means a failed strategy's partial updates are simply discarded.
     * Formats without a branch, such as OPUS or APE, yield null.
     */
    fun computeHash(data: ByteArray, format: AudioFormat): ByteArray? {
        val digest = MessageDigest.getInstance("SHA-256")
        val success = when (format) {
            AudioFormat.FLAC -> hashFlac(data, digest)
            AudioFormat.MP3 -> hashAudioRange(data, digest)
            AudioFormat.M4A -> hashMp4Mdat(data, digest)
            AudioFormat.OGG_VORBIS -> hashOgg(data, digest)
            AudioFormat.WAV -> hashChunks(
                data, littleEndian = true,
                containerTag = "RIFF",
                needed = setOf("fmt ", "data"),
                digest = digest
            )
            AudioFormat.AIFF -> hashChunks(
                data, littleEndian = false,
                containerTag = "FORM",
                needed = setOf("COMM", "SSND"),
                digest = digest
            )
            AudioFormat.WMA -> hashWma(data, digest)
            AudioFormat.DSF -> hashDsf(data, digest)
            else -> false
        }
        return if (success) digest.digest() else null
    }

    /**
     * Loads the entire file into memory before hashing.
     */
    fun computeHash(path: Path, format: AudioFormat): ByteArray? {
        val data = Files.readAllBytes(path)
        return computeHash(data, format)
    }

    // --- Integers to sized byte arrays/Longs ---

    private fun readUInt32LE(b: ByteArray, off: Int): Long =
        b.readUnsignedByte(off).toLong() or
                (b.readUnsignedByte(off + 1).toLong() shl 8) or
                (b.readUnsignedByte(off + 2).toLong() shl 16) or
                (b.readUnsignedByte(off + 3).toLong() shl 24)

    /**
     * Returns a Long, so values of 2^31 and above stay positive.
     */
    private fun readUInt32BE(b: ByteArray, off: Int): Long =
        (b.readUnsignedByte(off).toLong() shl 24) or
                (b.readUnsignedByte(off + 1).toLong() shl 16) or
                (b.readUnsignedByte(off + 2).toLong() shl 8) or
                b.readUnsignedByte(off + 3).toLong()

    /**
     * Builds from the most significant byte (index 7) down. Values of 2^63 and above come out
     * negative, which the callers' size checks then reject.
     */
    private fun readUInt64LE(b: ByteArray, off: Int): Long {
        var v = 0L
        for (i in 7 downTo 0) {
            v = (v shl 8) or b.readUnsignedByte(off + i).toLong()
        }
        return v
    }

    /**
     * end is exclusive.
     */
    private fun updateDigest(digest: MessageDigest, data: ByteArray, start: Int, end: Int) {
        digest.update(data, start, end - start)
    }

    /**
     * Writes the low size bytes, least significant first: 258 with size 4 gives 02 01 00 00.
     */
    private fun longToBytesLE(value: Long, size: Int): ByteArray {
        val out = ByteArray(size)
        for (i in 0 until size) {
            out[i] = ((value ushr (8 * i)) and 0xFF).toByte()
        }
        return out
    }

    // --- Hashing strategies ---

    private fun hashFlac(data: ByteArray, digest: MessageDigest): Boolean {
        // Walks the metadata blocks (flag 0x80 marks the last, with a 24-bit length) and hashes
        // everything after them, the audio frames. With a lone 34-byte STREAMINFO, pos ends at 4 +
        // 4 + 34 = 42.
        if (data.size < 8 || !data.matchesAt(0, "fLaC")) return false
        var pos = 4
        var isLast = false
        while (!isLast) {
            if (pos + 4 > data.size) return false
            val blockHeader = data.readUnsignedByte(pos)
            isLast = (blockHeader and 0x80) != 0
            val blockDataLen = (data.readUnsignedByte(pos + 1) shl 16) or
                    (data.readUnsignedByte(pos + 2) shl 8) or
                    data.readUnsignedByte(pos + 3)
            pos += 4 + blockDataLen
        }
        // The last declared block length may point past the data.
        if (pos > data.size) return false
        updateDigest(digest, data, pos, data.size)
        return true
    }

    /**
     * Only the first 10 bytes are needed to size a leading ID3v2 tag. Up to three trailing tags
     * are peeled off in any mix: a 128-byte ID3v1 "TAG" block, or an APEv2 footer. Returns null
     * for an impossible APE size or an empty range.
     */
    fun findAudioRange(data: ByteArray): IntRange? {
        var audioStart = 0
        val sniffSize = minOf(10, data.size)
        readId3Size(data.copyOf(sniffSize), 0)?.let { audioStart = it }

        var audioEnd = data.size
        for (pass in 0 until 3) {
            if (audioEnd - audioStart >= 128 && data.matchesAt(audioEnd - 128, "TAG")) {
                audioEnd -= 128
            } else if (audioEnd - audioStart >= 32 && data.matchesAt(audioEnd - 32, "APETAGEX")) {
                val tagSize = readUInt32LE(data, audioEnd - 32 + 12) +
                        if ((readUInt32LE(data, audioEnd - 32 + 20) and (1L shl 31)) != 0L) 32 else 0
                if (tagSize < 32 || audioEnd - tagSize < audioStart) return null
                audioEnd -= tagSize.toInt()
            } else {
                break
            }
        }
        return if (audioStart < audioEnd) audioStart until audioEnd else null
    }

    private fun hashAudioRange(data: ByteArray, digest: MessageDigest): Boolean {
        val range = findAudioRange(data) ?: return false
        // IntRange.last is inclusive, hence the +1.
        updateDigest(digest, data, range.first, range.last + 1)
        return true
    }

    /**
     * Scans top-level boxes only and hashes the payload of every mdat box in file order, skipping
     * moov and other boxes. Size 1 means a 64-bit size follows the type, giving a 16-byte header.
     * Size 0 means the box runs to the end of the data.
     */
    private fun hashMp4Mdat(data: ByteArray, digest: MessageDigest): Boolean {
        var pos = 0L
        var foundMdat = false
        while (pos + 8 <= data.size) {
            val iPos = pos.toInt()
            var boxSize = readUInt32BE(data, iPos)
            var headerLen = 8

            if (boxSize == 1L) {
                if (pos + 16 > data.size) return false
                boxSize = 0L
                for (i in 0 until 8) {
                    boxSize = (boxSize shl 8) or data.readUnsignedByte(iPos + 8 + i).toLong()
                }
                headerLen = 16
            } else if (boxSize == 0L) {
                boxSize = data.size - pos
            }

            // Requiring at least the header length guarantees the loop advances. Any box running
            // past the data fails the whole hash.
            if (boxSize < headerLen || pos + boxSize > data.size) return false

            if (data.matchesAt(iPos + 4, "mdat")) {
                updateDigest(digest, data, iPos + headerLen, (pos + boxSize).toInt())
                foundMdat = true
            }
            pos += boxSize
        }
        return foundMdat
    }

    /**
     * Rebuilds packets per logical stream (keyed by serial) from lacing values. A value below 255
     * ends a packet, so packets can span pages through the persisted buffer. Each hashed packet is
     * prefixed with serial, packet sequence, length and the granule of the page where it
     * completes. Packet 1 is where Vorbis and Opus carry their comment header.
     */
    private fun hashOgg(data: ByteArray, digest: MessageDigest): Boolean {
        class OggStreamState {
            var sequence = 0L
            var buffer = java.io.ByteArrayOutputStream()
        }
        val states = HashMap<Long, OggStreamState>()
        var offset = 0
        var foundData = false

        while (offset < data.size) {
            // Every byte must belong to a page, so trailing non-page data makes the hash fail.
            if (offset + 27 > data.size || !data.matchesAt(offset, "OggS")) return false

            val granule = readUInt64LE(data, offset + 6)
            val serial = readUInt32LE(data, offset + 14)
            val nSegments = data.readUnsignedByte(offset + 26)

            if (offset + 27 + nSegments > data.size) return false
            var segmentsOffset = offset + 27
            var totalSegmentSize = 0
            for (i in 0 until nSegments) {
                totalSegmentSize += data.readUnsignedByte(offset + 27 + i)
            }

            // Also rejects a page whose segment bodies run past the data.
            if (segmentsOffset + nSegments + totalSegmentSize > data.size) return false
            var dataOffset = segmentsOffset + nSegments

            val state = states.getOrPut(serial) { OggStreamState() }

            for (i in 0 until nSegments) {
                val segLen = data.readUnsignedByte(offset + 27 + i)
                state.buffer.write(data, dataOffset, segLen)
                dataOffset += segLen

                if (segLen < 255) {
                    val seq = state.sequence
                    // The second packet of each stream is left out of the hash
                    if (seq != 1L) {
                        val bodyData = state.buffer.toByteArray()
                        digest.update(longToBytesLE(serial, 4))
                        digest.update(longToBytesLE(seq, 8))
                        digest.update(longToBytesLE(bodyData.size.toLong(), 8))
                        digest.update(longToBytesLE(granule, 8))
                        digest.update(bodyData)
                        foundData = true
                    }
                    state.sequence++
                    state.buffer = java.io.ByteArrayOutputStream()
                }
            }
            // The next page starts right after this page's body.
            offset = dataOffset
        }
        return foundData
    }

    /**
     * Walks chunks from offset 12, after the container tag, size and form type. Only the needed
     * chunks are hashed, each as its ID then its body, in file order. It succeeds only when every
     * needed chunk was seen; a repeated chunk is hashed again.
     */
    private fun hashChunks(
        data: ByteArray,
        littleEndian: Boolean,
        containerTag: String,
        needed: Set<String>,
        digest: MessageDigest
    ): Boolean {
        if (data.size < 12 || !data.matchesAt(0, containerTag)) return false
        var pos = 12L
        val found = HashSet<String>()

        while (pos + 8 <= data.size) {
            val iPos = pos.toInt()
            val chunkId = String(data, iPos, 4, Charsets.ISO_8859_1)
            val chunkSize = if (littleEndian) readUInt32LE(data, iPos + 4)
            else readUInt32BE(data, iPos + 4)
            val end = minOf(data.size.toLong(), pos + 8 + chunkSize)
            if (chunkId in needed) {
                // A needed chunk running past the data fails. Other chunks may be cut short, which
                // just ends the loop.
                if (pos + 8 + chunkSize > data.size) return false
                digest.update(chunkId.toByteArray(Charsets.ISO_8859_1))
                updateDigest(digest, data, iPos + 8, end.toInt())
                found += chunkId
            }
            // Bodies of odd length carry one pad byte: size 5 advances 8 + 5 + 1 = 14.
            pos = pos + 8 + chunkSize + (chunkSize and 1L)
        }
        return found == needed
    }

    /**
     * The 64-bit header object size sits after the 16-byte GUID. Everything after the header
     * object is hashed, so that size must be at least 30 and end before the data does.
     */
    private fun hashWma(data: ByteArray, digest: MessageDigest): Boolean {
        if (data.size < 30) return false
        val headerObjectSize = readUInt64LE(data, 16)
        if (headerObjectSize < 30 || headerObjectSize >= data.size) return false
        updateDigest(digest, data, headerObjectSize.toInt(), data.size)
        return true
    }

    /**
     * DSF chunk sizes are 64-bit little-endian and include the 12-byte chunk header. The walk
     * starts at 0, so the "DSD " chunk is skipped like any other. It stops once both fmt and data
     * are found, so anything after them is never read.
     */
    private fun hashDsf(data: ByteArray, digest: MessageDigest): Boolean {
        if (data.size < 28 || !data.matchesAt(0, "DSD ")) return false
        var pos = 0L
        val found = HashSet<String>()

        while (pos + 12 <= data.size && found.size < 2) {
            val iPos = pos.toInt()
            val chunkId = String(data, iPos, 4, Charsets.ISO_8859_1)
            val chunkSize = readUInt64LE(data, iPos + 4)

            // A size under 12 would not move past the chunk header.
            if (chunkSize < 12 || chunkSize > data.size - pos) return false
            val chunkEnd = pos + chunkSize

            if (chunkId == "fmt " || chunkId == "data") {
                digest.update(chunkId.toByteArray(Charsets.ISO_8859_1))
                updateDigest(digest, data, iPos + 12, chunkEnd.toInt())
                found += chunkId
            }
            pos = chunkEnd
        }
        return found == setOf("fmt ", "data")
    }

    private fun wrapFormat(format: AudioFormat): FormatSniffResult.RecognizedFormat {
        return FormatSniffResult.RecognizedFormat(format)
    }

    /**
     * An array shorter than the target gives an empty range and false. A 64-byte segment checks 57
     * start positions for "matroska".
     */
    private fun ByteArray.containsString(target: String): Boolean {
        for (i in 0..(this.size - target.length)) {
            if (this.matchesAt(i, target)) return true
        }
        return false
    }
}
