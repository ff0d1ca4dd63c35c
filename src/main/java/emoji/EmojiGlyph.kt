package emoji

import app.storage.StorageLocator
import glyph.GlyphRecord
import metadata.MetadataTable

/** The index-th item of the emoji metadata that [locator] was built with. */
data class EmojiGlyph(private val locator: StorageLocator, private val index: Int) {
    fun metadataRecord(): GlyphRecord = (locator.cacheDir as MetadataTable).list(index)

    /** The item's codepoint at [position] of its sequence. */
    fun getCodepointAt(position: Int): Int = metadataRecord().codepoints(position)
}
