/*
 * The builder's flags fix the alphabet once, when the generator is built. Each password character
 * is then drawn on its own from that alphabet, using one SecureRandom shared by all generators.
 */
package smpo.common.toolbox;

import java.security.SecureRandom;

/**
 * Random passwords from the chosen character classes.
 */
public class PasswordGenerator {
    private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
    private static final String DIGITS = "0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String chars;

    private PasswordGenerator(PasswordGeneratorBuilder b) {
        String c = (b.lower ? LOWER : "") + (b.digits ? DIGITS : "");
        // With neither flag set, the alphabet falls back to lower-case letters, so nextInt never
        // gets a bound of zero.
        chars = c.isEmpty() ? LOWER : c;
    }

    public String generate(int length) {
        StringBuilder sb = new StringBuilder(length);
        // Draws exactly length characters; a length of 0 gives "".
        for (int i = 0; i < length; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    public static class PasswordGeneratorBuilder {
        private boolean lower, digits;

        public PasswordGeneratorBuilder useLower(boolean v) {
            lower = v;
            return this;
        }

        public PasswordGeneratorBuilder useDigits(boolean v) {
            digits = v;
            return this;
        }

        public PasswordGenerator build() {
            return new PasswordGenerator(this);
        }
    }
}
