/*
 * Main.start calls ensure and then trustInThisJvm, so the trust store exists before it is loaded.
 * ensure regenerates both PKCS12 stores whenever either file is missing, or the stored certificate
 * is expired or lacks a host name. It runs keytool in a subprocess and builds both stores in a
 * temporary folder before moving them into place. trustInThisJvm then installs that trust store as
 * this JVM's default.
 */
package server;

// Stand-in for the backend's public certificates: one self-signed certificate for every host the
// app names (Main.HOSTS), made with the JDK's keytool when missing, and a trust store holding it.

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

class Tls {
    static final String PASSWORD = "changeit";

    final Path keyStore, trustStore;

    Tls(Path dir) {
        keyStore = dir.resolve("server.p12").toAbsolutePath();
        trustStore = dir.resolve("truststore.p12").toAbsolutePath();
    }

    /** Makes both stores unless they exist and the certificate names every host. */
    synchronized void ensure() throws Exception {
        if (Files.exists(keyStore) && Files.exists(trustStore) && coversAllHosts()) return;
        Files.createDirectories(keyStore.getParent());
        Path tmp = Files.createTempDirectory(keyStore.getParent(), "gen");
        Path ks = tmp.resolve("server.p12");
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1,dns:localhost");
        for (String h : Main.HOSTS) san.append(",dns:").append(h);
        Path keytool = Path.of(System.getProperty("java.home"), "bin", "keytool");
        Process p = new ProcessBuilder(keytool.toString(), "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-keysize", "2048", "-startdate", "2020/01/01 00:00:00", "-validity", "9000", "-dname", "CN=connect replacement server",
                "-ext", san.toString(), "-keystore", ks.toString(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("server", load(ks).getCertificate("server"));
        Path ts = tmp.resolve("truststore.p12");
        try (OutputStream o = Files.newOutputStream(ts)) {
            trust.store(o, PASSWORD.toCharArray());
        }
        Files.move(ks, keyStore, StandardCopyOption.REPLACE_EXISTING);
        Files.move(ts, trustStore, StandardCopyOption.REPLACE_EXISTING);
        Files.delete(tmp);
        Main.log("made a certificate for " + Main.HOSTS.size() + " hosts: " + keyStore);
    }

    private boolean coversAllHosts() {
        try {
            X509Certificate cert = (X509Certificate) load(keyStore).getCertificate("server");
            cert.checkValidity();
            Set<String> names = new HashSet<>();
            Collection<List<?>> sans = cert.getSubjectAlternativeNames();
            if (sans != null) for (List<?> e : sans) names.add(String.valueOf(e.get(1)));
            return names.containsAll(Main.HOSTS);
        } catch (Exception e) {
            return false;
        }
    }

    private static KeyStore load(Path file) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        return ks;
    }

    /**
     * Makes this JVM trust the server: the javax.net.ssl.trustStore properties (read by trust
     * managers made later, e.g. OkHttp's) and the default SSLContext / HttpsURLConnection factory.
     */
    void trustInThisJvm() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(trustStore));
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }
}
