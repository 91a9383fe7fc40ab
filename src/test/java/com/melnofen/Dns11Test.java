package com.melnofen;

import static org.junit.Assert.assertEquals;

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
            dns.close();
            // iptv.test está só no arquivo de nomes do sistema (src/test/resources/hosts)
            assertEquals("127.0.0.1", Dns11.todos("iptv.test")[0].getHostAddress());
        } finally {
            dns.close();
            if (antes == null) System.clearProperty("dns11.servidores");
            else System.setProperty("dns11.servidores", antes);
        }
    }
}
