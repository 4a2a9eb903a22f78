package ice.iblite;

/**
 * The block state in force while parsing.
 */
final class BlockControl {

    // paragraph alignment and block alignment: 1 left, 2 center, 3 right
    int paragraphAlign = 1, blockAlign = 1;
    // indent level applied, and nesting depth of lists and quotes
    int indentLevel, depth;
    // sub (negative) or sup (positive) shift
    int shift;
    // no wrapping (PRE, NOBR, NOWRAP)
    boolean noWrap;
    String link, linkTargetFrame;
}
