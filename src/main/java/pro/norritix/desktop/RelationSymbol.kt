package pro.norritix.desktop

/** The state mark of a relation glyph: no relation, a pending request, or a linked friend. */
enum class RelationSymbol { NONE, PENDING, LINKED }
