package com.galvitro.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The TLS certificate of the HTTPS stand-ins on this machine (the maker web API and web host on
 * 127.0.0.1:18080, Facebook on 127.0.0.1:18082). The app reaches these servers over HTTPS and
 * checks their certificates as it would on a device, so the stand-ins serve a self-signed
 * certificate for IP 127.0.0.1, made with the JDK's keytool into the temp folder
 * (java.io.tmpdir/galvitro-standin/standin.p12) the first time one is needed and reused by every
 * stand-in and process after it.
 * <p>
 * The host side (a test or the start command, which play the device's trust store) calls
 * {@link #installTrust()}: the JVM's default SSL context then trusts that certificate and no other.
 */
public final class StandInTls {

    private static final String PASSWORD = "standin";
    private static final String ALIAS = "standin";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static KeyStore keyStore;

    private StandInTls() {
    }

    /**
     * The SSL context the HTTPS stand-ins serve with (their key and certificate).
     */
    public static synchronized SSLContext serverContext() throws IOException {
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore(), PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * An SSL context that trusts only the stand-ins' certificate.
     */
    public static synchronized SSLContext clientContext() throws IOException {
        try {
            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
            trust.load(null, null);
            trust.setCertificateEntry(ALIAS, certificate());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Makes the stand-ins' certificate the only one this JVM trusts by default (SSLContext's
     * default and HttpsURLConnection's default socket factory), as a device that has it in its
     * trust store would.
     */
    public static void installTrust() throws IOException {
        SSLContext context = clientContext();
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /**
     * The self-signed certificate (subject CN=127.0.0.1, SAN IP 127.0.0.1).
     */
    public static synchronized X509Certificate certificate() throws IOException {
        try {
            return (X509Certificate) keyStore().getCertificate(ALIAS);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static KeyStore keyStore() throws IOException {
        if (keyStore == null) {
            File dir = new File(System.getProperty("java.io.tmpdir"), "galvitro-standin");
            File file = new File(dir, "standin.p12");
            keyStore = load(file);
            if (keyStore == null) {
                generate(dir, file);
                keyStore = load(file);
                if (keyStore == null) {
                    throw new IOException("keytool made no usable key store in " + file);
                }
            }
        }
        return keyStore;
    }

    /**
     * Reads the key store, or gives null if there is none or its certificate runs out within a
     * day.
     */
    private static KeyStore load(File file) throws IOException {
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, PASSWORD.toCharArray());
            Certificate certificate = store.getCertificate(ALIAS);
            if (!(certificate instanceof X509Certificate) || ((X509Certificate) certificate)
                    .getNotAfter().before(new Date(System.currentTimeMillis() + DAY_MILLIS))) {
                return null;
            }
            return store;
        } catch (GeneralSecurityException | IOException e) {
            return null;
        }
    }

    private static void generate(File dir, File file) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
        // Made under another name and moved into place, so that a process reading the store never
        // sees half of it.
        File part = File.createTempFile("standin", ".p12", dir);
        if (!part.delete()) {
            throw new IOException("cannot use " + part);
        }
        String keytool = new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", ALIAS,
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", part.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        try {
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + new String(output));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }
}
