/*
 * Tests for Dns11 that run against a local servidores.Dns server, whose loopback address and port
 * are passed in through the "dns11.servidores" system property. The first test compares lookups
 * while the server is running and after it is closed. The second test installs Dns11 and reads the
 * raw first TLS record that the default HTTPS socket factory sends. Both tests save the property
 * first and put it back in finally, because the property is JVM-wide and would otherwise carry
 * into later tests. The second test also puts back the default SSL socket factory for the same
 * reason.
 */
package com.melnofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;

import servidores.Dns;

public class Dns11Test {

    @Test
    public void nomeSaiDoDnsProprioESemRespostaCaiNoDoSistema() throws Exception {
        String antes = System.getProperty("dns11.servidores");
        Dns dns = new Dns().nome("filmes.exemplo", "127.0.0.9");
        try {
            System.setProperty("dns11.servidores", "127.0.0.1:" + dns.porta);
            assertEquals("127.0.0.9", Dns11.todos("filmes.exemplo")[0].getHostAddress());
            assertEquals("127.0.0.9", Dns11.resolve("filmes.exemplo"));
            // Closing the server here leaves the configured resolver without an answer for the
            // next lookup; the finally block closes it again for the case where an assertion fails
            // first.
            dns.close();
            // iptv.test está só no arquivo de nomes do sistema (src/test/resources/hosts)
            assertEquals("127.0.0.1", Dns11.todos("iptv.test")[0].getHostAddress());
        } finally {
            dns.close();
            // The property is cleared when it was unset before, because System.setProperty rejects
            // a null value.
            if (antes == null) System.clearProperty("dns11.servidores");
            else System.setProperty("dns11.servidores", antes);
        }
    }

    /** A fábrica SSL que o install põe conecta pelo IP do DNS próprio e manda o nome no SNI do ClientHello. */
    @Test
    public void socketTlsPeloNomeLevaONomeNoSni() throws Exception {
        String antes = System.getProperty("dns11.servidores");
        SSLSocketFactory padrao = HttpsURLConnection.getDefaultSSLSocketFactory();
        Dns dns = new Dns().nome("tls.exemplo", "127.0.0.1");
        // A plain TCP listener on an ephemeral loopback port with a backlog of 1; it only reads
        // what the client sends.
        try (ServerSocket tv = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("dns11.servidores", "127.0.0.1:" + dns.porta);
            Dns11.install(null);
            SSLSocket s = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory()
                    .createSocket("tls.exemplo", tv.getLocalPort());
            // The handshake runs on its own thread because it blocks waiting for a reply that
            // never arrives; the exception it throws when the socket closes is swallowed.
            new Thread(() -> { try { s.startHandshake(); } catch (Exception fim) { } }).start();
            try (Socket c = tv.accept()) {
                c.setSoTimeout(5000);
                DataInputStream in = new DataInputStream(c.getInputStream());
                byte[] cabecalho = new byte[5], hello;   // registro TLS: tipo, versão, tamanho
                in.readFully(cabecalho);
                // The record length is the big-endian 16-bit value in header bytes 3 and 4. For
                // example, 0x01 and 0x2C give 300, and that many bytes of handshake body are then
                // read.
                in.readFully(hello = new byte[((cabecalho[3] & 0xFF) << 8) | (cabecalho[4] & 0xFF)]);
                // ISO-8859-1 maps each byte to one char, so the ASCII host name can be found by a
                // plain substring search.
                assertTrue(new String(hello, "ISO-8859-1").contains("tls.exemplo"));
            } finally {
                s.close();
            }
        } finally {
            dns.close();
            HttpsURLConnection.setDefaultSSLSocketFactory(padrao);
            if (antes == null) System.clearProperty("dns11.servidores");
            else System.setProperty("dns11.servidores", antes);
        }
    }
}
