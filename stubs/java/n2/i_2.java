// Stand-in for Flutter's method call (no registry serves Flutter's embedding): a is the method's
// name, a(key) gives an argument.
package n2;

import java.util.Map;

public class i_2 {
    public final String a;
    private final Map<String, Object> arguments;

    public i_2(String method, Map<String, Object> arguments) {
        this.a = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T a(String key) {
        return (T) arguments.get(key);
    }
}
