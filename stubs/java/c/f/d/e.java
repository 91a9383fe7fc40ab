// Stand-in for the host's obfuscated copy of Gson: hands on to com.google.gson.Gson (final, so wrapped).
package c.f.d;

import com.google.gson.Gson;

import java.io.Reader;
import java.lang.reflect.Type;

public class e {
    private final Gson gson = new Gson();

    public <T> T fromJson(Reader leitor, Type tipo) {
        return gson.fromJson(leitor, tipo);
    }

    /** fromJson(String, Class). */
    public <T> T j(String json, Class<T> classe) {
        return gson.fromJson(json, classe);
    }
}
