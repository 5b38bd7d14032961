/*
 * Opens a TCPConnector to a given address and port, supplying the key store path and password from
 * Settings, with defaults when they are unset, so callers pass only the endpoint and optionally a
 * timeout.
 */
package smpo.server.network;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import smpo.common.network.TCPConnector;
import smpo.server.factory.Settings;
import smpo.server.factory.settings.SettingsDefaults;

public class SSLConnector extends TCPConnector{

    public SSLConnector(String addr, int port, int timeout) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, KeyManagementException {
        // Both settings are read on each construction, so a changed key store path or password
        // applies to the next connector created.
        super(addr, port, Settings.getInstance().get("server.key.store", SettingsDefaults.KEYSTORE), Settings.getInstance().get("server.key.password", "password"), timeout);
    }
    
    public SSLConnector(String addr, int port) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, KeyManagementException {
        this(addr, port, 120000);
    }
    
    
}
