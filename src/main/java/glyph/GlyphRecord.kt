package glyph

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

/** An item of the emoji metadata list: a flatbuffer table with its id at vtable offset 4 and codepoints at 16. */
class GlyphRecord(buffer: ByteBuffer, position: Int) : Table() {
    init {
        __reset(position, buffer)
    }

    val buffer: ByteBuffer get() = bb
    val position: Int get() = bb_pos

    /** The field's offset from [position], or 0 where the field is absent. */
    fun offset(vtableOffset: Int): Int = __offset(vtableOffset)

    /** The item's codepoint at [index] of its sequence. */
    fun codepoints(index: Int): Int = bb.getInt(__vector(offset(16)) + index * 4)
}
