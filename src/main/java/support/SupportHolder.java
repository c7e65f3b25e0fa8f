package support;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public final class SupportHolder {

    private SupportHolder() {
    }

    /**
     * Super type token: an anonymous subclass keeps its type argument, which getType returns.
     */
    public abstract static class SupportTypeReference<T> {
        private final Type type;

        protected SupportTypeReference() {
            Type superclass = getClass().getGenericSuperclass();
            type = ((ParameterizedType) superclass).getActualTypeArguments()[0];
        }

        public Type getType() {
            return type;
        }
    }
}
