package ice.iblite;

/**
 * A name and the code it stands for, as listed in a lookup table.
 */
final class StringCode {

    String $fg;
    int $gg;

    StringCode(String name, int code) {
        $fg = name;
        $gg = code;
    }
}
