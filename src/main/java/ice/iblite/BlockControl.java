package ice.iblite;

/**
 * The block state in force while parsing.
 */
final class BlockControl {

    // paragraph alignment and block alignment: 1 left, 2 center, 3 right
    int $8f = 1, $9f = 1;
    // indent level applied, and nesting depth of lists and quotes
    int $ag, $bg;
    // sub (negative) or sup (positive) shift
    int $cg;
    // no wrapping (PRE, NOBR, NOWRAP)
    boolean $dg;
    String link, linkTargetFrame;
}
