/*
 * Prepares HTTPS on Android 7.1 (API 25) and older so that connections to servers that chain to
 * the embedded ISRG root can succeed. A single synchronized install call is guarded by a static
 * flag. Below API 21 it first asks Google Play Services to register a newer TLS provider. It then
 * builds a trust manager that tries the platform roots first and the embedded root second. That
 * trust manager backs an SSLContext whose socket factory is wrapped in Tls12 and set as the
 * process-wide default for HttpsURLConnection, so HttpsURLConnection instances created after
 * install pick it up.
 */
package com.melnofen;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Camada de compatibilidade para aparelhos antigos (API 25 ou menor).
 *
 * Em API abaixo de 21 pede ao Play Services um provedor TLS atualizado e,
 * em todas essas versoes, soma a raiz ISRG embutida as raizes do sistema
 * e liga os protocolos TLS suportados nos sockets HTTPS.
 */
public final class OldTv {
    // Raiz ISRG Root X1 em Base64 (DER), confiada alem das raizes do sistema.
    private static final String ISRG_ROOT_X1 =
        "MIIFazCCA1OgAwIBAgIRAIIQz7DSQONZRGPgu2OCiwAwDQYJKoZIhvcNAQELBQAw"
      + "TzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2Vh"
      + "cmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMTUwNjA0MTEwNDM4"
      + "WhcNMzUwNjA0MTEwNDM4WjBPMQswCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJu"
      + "ZXQgU2VjdXJpdHkgUmVzZWFyY2ggR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBY"
      + "MTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAK3oJHP0FDfzm54rVygc"
      + "h77ct984kIxuPOZXoHj3dcKi/vVqbvYATyjb3miGbESTtrFj/RQSa78f0uoxmyF+"
      + "0TM8ukj13Xnfs7j/EvEhmkvBioZxaUpmZmyPfjxwv60pIgbz5MDmgK7iS4+3mX6U"
      + "A5/TR5d8mUgjU+g4rk8Kb4Mu0UlXjIB0ttov0DiNewNwIRt18jA8+o+u3dpjq+sW"
      + "T8KOEUt+zwvo/7V3LvSye0rgTBIlDHCNAymg4VMk7BPZ7hm/ELNKjD+Jo2FR3qyH"
      + "B5T0Y3HsLuJvW5iB4YlcNHlsdu87kGJ55tukmi8mxdAQ4Q7e2RCOFvu396j3x+UC"
      + "B5iPNgiV5+I3lg02dZ77DnKxHZu8A/lJBdiB3QW0KtZB6awBdpUKD9jf1b0SHzUv"
      + "KBds0pjBqAlkd25HN7rOrFleaJ1/ctaJxQZBKT5ZPt0m9STJEadao0xAH0ahmbWn"
      + "OlFuhjuefXKnEgV4We0+UXgVCwOPjdAvBbI+e0ocS3MFEvzG6uBQE3xDk3SzynTn"
      + "jh8BCNAw1FtxNrQHusEwMFxIt4I7mKZ9YIqioymCzLq9gwQbooMDQaHWBfEbwrbw"
      + "qHyGO0aoSCqI3Haadr8faqU9GY/rOPNk3sgrDQoo//fb4hVC1CLQJ13hef4Y53CI"
      + "rU7m2Ys6xt0nUW7/vGT1M0NPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNV"
      + "HRMBAf8EBTADAQH/MB0GA1UdDgQWBBR5tFnme7bl5AFzgAiIyBpY9umbbjANBgkq"
      + "hkiG9w0BAQsFAAOCAgEAVR9YqbyyqFDQDLHYGmkgJykIrGF1XIpu+ILlaS/V9lZL"
      + "ubhzEFnTIZd+50xx+7LSYK05qAvqFyFWhfFQDlnrzuBZ6brJFe+GnY+EgPbk6ZGQ"
      + "3BebYhtF8GaV0nxvwuo77x/Py9auJ/GpsMiu/X1+mvoiBOv/2X/qkSsisRcOj/KK"
      + "NFtY2PwByVS5uCbMiogziUwthDyC3+6WVwW6LLv3xLfHTjuCvjHIInNzktHCgKQ5"
      + "ORAzI4JMPJ+GslWYHb4phowim57iaztXOoJwTdwJx4nLCgdNbOhdjsnvzqvHu7Ur"
      + "TkXWStAmzOVyyghqpZXjFaH3pO3JLF+l+/+sKAIuvtd7u+Nxe5AW0wdeRlN8NwdC"
      + "jNPElpzVmbUq4JUagEiuTDkHzsxHpFKVK7q4+63SM1N95R1NbdWhscdCb+ZAJzVc"
      + "oyi3B43njTOQ5yOf+1CceWxG1bQVs5ZufpsMljq4Ui0/1lvh+wjChP4kqKOJ2qxq"
      + "4RgqsahDYVvTH9w7jXbyLeiNdd8XM2w9U/t7y0Ff/9yi0GE44Za4rF2LN9d11TPA"
      + "mRGunUHBcnWEvgJBQl9nJEiU0Zsnvgc/ubhPgXRR4Xq37Z0j4r7g1SgEEzwxA57d"
      + "emyPxgcYxn/eR44/KJ4EBs+lVDR3veyJm+kXQ99b21/+jh5Xos1AnX5iItreGCc=";

    private static final String TAG = "OldTv";
    /**
     * Set on the first call before any version check, so later calls return at once even when that
     * first call changed nothing (API 26+) or failed inside the try block.
     */
    private static boolean feito;

    private OldTv() {}

    /**
     * Chamar antes de abrir qualquer conexao.
     * Seguro chamar mais de uma vez: so a primeira chamada faz efeito.
     */
    public static synchronized void install(final Object ctx) {
        if (feito) return;
        feito = true;
        // Do Android 8.0 (API 26) em diante nada e alterado.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) return;

        // Provedor TLS atualizado do Google, so abaixo da API 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && ctx instanceof Context) {
            // ctx is typed Object, so a null or non-Context argument skips only the Play Services
            // step; the trust and protocol setup below still runs.
            gmsTls((Context) ctx);
        }

        // A failure in building the keystore, parsing the certificate or creating the SSLContext
        // lands in the catch below, and the default factory is then left as it was.
        try {
            // Confianca: sistema + raiz ISRG embutida nesta classe.
            final X509TrustManager padrao = tm(null);
            // The platform trust manager (padrao) comes from tm(null), which means system roots;
            // this second, empty keystore must be loaded with load(null, null) before
            // setCertificateEntry may add to it.
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            // Decodes the Base64 text to DER bytes and parses them as one X.509 certificate under
            // a fixed alias, so this keystore holds that single root.
            ks.setCertificateEntry("isrg_root_x1", CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.decode(ISRG_ROOT_X1, Base64.DEFAULT))));
            // extra accepts a chain only if it leads to the embedded root.
            final X509TrustManager extra = tm(ks);

            X509TrustManager uniao = new X509TrustManager() {
                // Client-certificate checks use the platform trust alone; the embedded root plays
                // no part there.
                public void checkClientTrusted(X509Certificate[] c, String a) throws CertificateException {
                    padrao.checkClientTrusted(c, a);
                }
                public void checkServerTrusted(X509Certificate[] c, String a) throws CertificateException {
                    try {
                        // The system decision is tried first, so any chain the device already
                        // trusts is handled exactly as before.
                        padrao.checkServerTrusted(c, a);   // comportamento normal do sistema
                    } catch (CertificateException normalFalhou) {
                        try {
                            // Only reached when the system rejects the chain.
                            extra.checkServerTrusted(c, a); // ai sim aceita a ISRG embutida
                        } catch (CertificateException naoFoi) {
                            // When both reject, the system's exception is rethrown, not the
                            // fallback's, so errors read as if only the platform had checked.
                            throw normalFalhou;
                        }
                    }
                }
                public X509Certificate[] getAcceptedIssuers() {
                    // The result has a.length + b.length entries, system issuers first, then the
                    // embedded one; no duplicates are removed.
                    X509Certificate[] a = padrao.getAcceptedIssuers();
                    X509Certificate[] b = extra.getAcceptedIssuers();
                    X509Certificate[] r = new X509Certificate[a.length + b.length];
                    System.arraycopy(a, 0, r, 0, a.length);
                    System.arraycopy(b, 0, r, a.length, b.length);
                    return r;
                }
            };

            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // lets the platform pick its default source.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{uniao}, null);
            // Replaces the default only for HttpsURLConnection, not for other socket users.
            HttpsURLConnection.setDefaultSSLSocketFactory(new Tls12(sc.getSocketFactory()));
            Log.i(TAG, "TLS/raiz ISRG ativados (API " + Build.VERSION.SDK_INT + ")");
        } catch (Throwable t) {
            Log.w(TAG, "falhou: " + t);
        }
    }

    // Pede para o GMS registrar um provedor TLS atualizado, usando um Context
    // do proprio GMS. Sem GMS, simplesmente segue.
    private static void gmsTls(Context ctx) {
        try {
            // CONTEXT_INCLUDE_CODE makes the Play Services class loader available, and
            // CONTEXT_IGNORE_SECURITY allows that package's code to load into this process.
            Context g = ctx.createPackageContext("com.google.android.gms",
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            Class<?> instalador = g.getClassLoader()
                    .loadClass("com.google.android.gms.common.security.ProviderInstallerImpl");
            // The method is static (null receiver) and gets the Play Services context, not the
            // caller's.
            instalador.getMethod("insertProvider", Context.class).invoke(null, g);
            Log.i(TAG, "provedor TLS do Play Services instalado");
        } catch (Throwable t) {
            Log.i(TAG, "sem provedor TLS do Play Services: " + t);
        }
    }

    /**
     * With ks null the factory uses the system roots; otherwise it trusts only the entries in ks.
     * The first X509TrustManager it yields is returned.
     */
    private static X509TrustManager tm(KeyStore ks) throws Exception {
        TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        f.init(ks);
        for (TrustManager t : f.getTrustManagers())
            if (t instanceof X509TrustManager) return (X509TrustManager) t;
        // Reaches install's catch, which aborts the whole trust setup.
        throw new IllegalStateException("sem X509TrustManager");
    }

    /** Liga nos sockets seguros os protocolos TLS 1.0 a 1.3 que o aparelho suportar. */
    static final class Tls12 extends SSLSocketFactory {
        /**
         * Delegate that creates every socket; this class only adjusts protocols afterwards.
         */
        private final SSLSocketFactory d;
        Tls12(SSLSocketFactory d) { this.d = d; }

        /**
         * Sockets that are not SSLSocket pass through untouched.
         */
        private static Socket ok(Socket s) {
            if (s instanceof SSLSocket) {
                SSLSocket ss = (SSLSocket) s;
                java.util.List<String> p = new ArrayList<String>();
                // Filters the supported list, not the enabled one, so versions that an old device
                // supports but leaves off get turned on. For example, supported [SSLv3, TLSv1,
                // TLSv1.1, TLSv1.2] becomes enabled [TLSv1, TLSv1.1, TLSv1.2], which drops SSLv3
                // and keeps the device's order.
                for (String v : ss.getSupportedProtocols())
                    if (v.equals("TLSv1.2") || v.equals("TLSv1.1") || v.equals("TLSv1") || v.equals("TLSv1.3")) p.add(v);
                // With no match, the socket keeps its existing enabled set instead of an empty
                // one.
                if (!p.isEmpty()) ss.setEnabledProtocols(p.toArray(new String[0]));
            }
            return s;
        }

        /**
         * Cipher suites are passed through unchanged; only protocols are altered.
         */
        @Override public String[] getDefaultCipherSuites() { return d.getDefaultCipherSuites(); }
        @Override public String[] getSupportedCipherSuites() { return d.getSupportedCipherSuites(); }
        /**
         * Layers TLS over an already connected socket s; c says whether closing the TLS socket
         * also closes s.
         */
        @Override public Socket createSocket(Socket s, String h, int p, boolean c) throws IOException { return ok(d.createSocket(s, h, p, c)); }
        /**
         * Each createSocket variant delegates and then runs the result through ok.
         */
        @Override public Socket createSocket() throws IOException { return ok(d.createSocket()); }
        @Override public Socket createSocket(String h, int p) throws IOException { return ok(d.createSocket(h, p)); }
        @Override public Socket createSocket(String h, int p, InetAddress l, int lp) throws IOException { return ok(d.createSocket(h, p, l, lp)); }
        @Override public Socket createSocket(InetAddress h, int p) throws IOException { return ok(d.createSocket(h, p)); }
        @Override public Socket createSocket(InetAddress h, int p, InetAddress l, int lp) throws IOException { return ok(d.createSocket(h, p, l, lp)); }
    }
}
