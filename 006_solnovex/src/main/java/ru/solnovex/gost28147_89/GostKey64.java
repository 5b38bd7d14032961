package ru.solnovex.gost28147_89;

/**
 * 64-битный ключ ГОСТ.
 *
 */
public class GostKey64 {

    /**
     * подключи ГОСТ, два 32-битных целых числа.
     */
    public int[] blocks = new int[2];

    public GostKey64(int[] blocks) {
        this.blocks = blocks;
    }

    /**
     * ключ по умолчанию. все подключи заполнены нулями.
     */
    public static final GostKey64 DEFAULT = new GostKey64(new int[]{0, 0});
}
