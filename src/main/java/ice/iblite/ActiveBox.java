package ice.iblite;

/**
 * A box with something running: images that load, applets, tables holding such boxes.
 */
interface ActiveBox {

    void activeShow();

    void activeHide();

    void activeInterrupt();
}
