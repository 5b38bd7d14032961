package ru.solnovex.gost28147_89;

import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithSBox;

/**
 * Блочный шифр ГОСТ 28147-89 (простая замена, блок 8 байт): передаётся движку GOST28147Engine
 * из BouncyCastle.
 */
public class GOST {

    private final GOST28147Engine engine = new GOST28147Engine();

    /**
     * @param encrypt true - шифрование, false - расшифрование.
     * @param key восемь 32-битных подключей; в байты их переводит GostKey256.fromGostKey.
     * @param sbox таблица замен, 128 байт (8 строк по 16).
     */
    public void init(boolean encrypt, int[] key, byte[] sbox) {
        byte[] k = new GostKey256(key).fromGostKey();
        engine.init(encrypt, new ParametersWithSBox(new KeyParameter(k), sbox));
    }

    public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
        return engine.processBlock(in, inOff, out, outOff);
    }
}
