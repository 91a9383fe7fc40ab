package com.melnofen;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Caches s0 results by tipo for a single selected object at a time.
 */
public class CatCache {
    private static final HashMap<String, Integer> cache = new HashMap<String, Integer>();
    private static Object dono;
    private static Method reflectedMethod;

    public static synchronized void limpar(Object selected) {
        cache.clear();
        dono = selected;
    }

    public static synchronized int s0(Object selected, String tipo) {
        // Um novo objeto selecionado descarta o cache da lista anterior
        if (selected != dono) limpar(selected);
        Integer salvo = cache.get(tipo);
        if (salvo == null) {
            // A primeira chamada usa o metodo original via reflexao; o
            // resultado (0 em caso de erro) fica no cache.
            salvo = Integer.valueOf(original(selected, tipo));
            cache.put(tipo, salvo);
        }
        return salvo.intValue();
    }

    private static int original(Object selected, String tipo) {
        try {
            // The Method is looked up once, from the first object's class, and reused for every
            // later call.
            if (reflectedMethod == null) {
                Method m = selected.getClass().getMethod("s0", String.class);
                m.setAccessible(true);
                reflectedMethod = m;
            }
            // A null result throws on intValue and ends up as 0 through the catch.
            return ((Integer) reflectedMethod.invoke(selected, tipo)).intValue();
        } catch (Throwable ig) {
            return 0;
        }
    }
}
