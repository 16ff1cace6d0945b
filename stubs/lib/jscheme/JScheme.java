// Plain stand-in for the JScheme interpreter, which no registry serves. Only the never-called
// XXTColorPickerMainWnd.initSchemeState uses it: globals are kept, but no Scheme code is evaluated.
package jscheme;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public class JScheme {
    private final Map<String, Object> globals = new HashMap<>();

    public void setGlobalValue(String name, Object value) {
        globals.put(name, value);
    }

    public Object load(Reader reader) {
        throw new UnsupportedOperationException("no Scheme interpreter in this build");
    }
}
