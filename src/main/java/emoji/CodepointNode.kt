package emoji

/** A node of the emoji trie: each child is keyed by the next codepoint of a sequence. */
class CodepointNode(defaultChildrenSize: Int) {
    private val children = HashMap<Int, CodepointNode>(defaultChildrenSize)

    /** The glyph whose sequence ends at this node, if any. */
    var glyph: EmojiGlyph? = null
        private set

    /** The child for [codepoint], or null. */
    operator fun get(codepoint: Int): CodepointNode? = children[codepoint]

    /** Walks or adds one child per codepoint of [glyph] from [start] to [end] (inclusive) and keeps [glyph] on the last. */
    fun put(glyph: EmojiGlyph, start: Int, end: Int) {
        val node = children.getOrPut(glyph.getCodepointAt(start)) { CodepointNode(1) }
        if (end > start) node.put(glyph, start + 1, end) else node.glyph = glyph
    }
}
