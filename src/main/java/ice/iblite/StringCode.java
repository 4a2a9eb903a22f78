package ice.iblite;

/**
 * A name and the code it stands for, as listed in a lookup table.
 */
final class StringCode {

    String name;
    int code;

    StringCode(String name, int code) {
        this.name = name;
        this.code = code;
    }
}
