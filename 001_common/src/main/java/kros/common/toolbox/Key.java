package kros.common.toolbox;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;

/**
 * A licence key: whom the licence is issued to and for how long.
 *
 * A key file is issued and signed by the licence issuer. This build holds no means to check that
 * signature, so no key file is accepted, and a key made in code holds no key material: it can
 * neither sign a licence request nor open licence data. Such a key (e.g. the free gateway's) only
 * names its owner and grants nothing.
 */
public class Key {
	private final String ownerAddress;
	private final String realAddress;
	private final String ownerName;
	private final Date generated;
	private final Date expired;
	/** Null for a key that was not read from a file. */
	private final String fileName;

	/**
	 * @param expired the end of the licence; the epoch means no end
	 */
	public Key(String ownerAddress, String ownerName, Date generated, Date expired) {
		this.ownerAddress = ownerAddress;
		this.realAddress = ownerAddress;
		this.ownerName = ownerName;
		this.generated = generated;
		this.expired = expired;
		this.fileName = null;
	}

	/**
	 * Reads a key file.
	 * @throws IOException the file cannot be read
	 * @throws InvalidKeySpecException the key cannot be checked (always, see the class comment)
	 */
	public Key(String file) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		byte[] data = Files.readAllBytes(Paths.get(file));
		throw new InvalidKeySpecException("Ключ " + file + " (" + data.length + " байт) не может быть проверен");
	}

	public String getOwnerAddress() {
		return ownerAddress;
	}

	public String getRealAddress() {
		return realAddress;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public Date getGenerated() {
		return generated;
	}

	public Date getExpired() {
		return expired;
	}

	public String getFileName() {
		return fileName;
	}

	public boolean isExpired() {
		return expired.getTime() != 0 && expired.before(AtomTime.currentTime());
	}

	/**
	 * Signs a licence server's challenge with the key's private key.
	 * @throws InvalidKeyException this key holds no private key
	 */
	public byte[] signPacket(byte[] data)
			throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {
		throw new InvalidKeyException("Ключ " + ownerName + " не содержит закрытого ключа");
	}

	/**
	 * Opens licence data encrypted for this key.
	 * @throws InvalidKeyException this key holds no private key
	 */
	public byte[] decrypt(byte[] data) throws InvalidKeyException {
		throw new InvalidKeyException("Ключ " + ownerName + " не содержит закрытого ключа");
	}
}
