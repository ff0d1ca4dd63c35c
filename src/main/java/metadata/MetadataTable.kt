package metadata

import com.google.flatbuffers.Table
import glyph.GlyphRecord
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The emoji metadata list: the root flatbuffer table of [data], its items a vector of tables at vtable offset 6. */
class MetadataTable(data: ByteBuffer) : Table() {
    init {
        data.order(ByteOrder.LITTLE_ENDIAN)
        __reset(data.getInt(data.position()) + data.position(), data)
    }

    val buffer: ByteBuffer get() = bb
    val position: Int get() = bb_pos

    /** The field's offset from [position], or 0 where the field is absent. */
    fun offset(vtableOffset: Int): Int = __offset(vtableOffset)

    /** The index-th item of the list. */
    fun list(index: Int): GlyphRecord = GlyphRecord(bb, __indirect(__vector(offset(6)) + index * 4))
}
