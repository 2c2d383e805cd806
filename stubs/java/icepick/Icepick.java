// Stand-in for Icepick 3 (not served by the registries here), written from its callers: it finds
// the @State fields by reflection instead of generated helpers.
package icepick;

import android.os.Bundle;

import java.io.Serializable;
import java.lang.reflect.Field;

public final class Icepick {
    private Icepick() {
    }

    public static void saveInstanceState(Object target, Bundle state) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                State annotation = field.getAnnotation(State.class);
                if (annotation == null) continue;
                String key = type.getName() + "." + field.getName();
                try {
                    field.setAccessible(true);
                    Bundler<Object> bundler = bundler(annotation);
                    if (bundler != null) {
                        bundler.put(key, field.get(target), state);
                    } else {
                        // Every field without a bundler is stored as Serializable here, so a field
                        // that is only Parcelable throws ClassCastException in this stub, unlike
                        // Icepick, which saves each supported type with the matching Bundle
                        // method.
                        state.putSerializable(key, (Serializable) field.get(target));
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Can't save " + key, e);
                }
            }
        }
    }

    public static void restoreInstanceState(Object target, Bundle state) {
        if (state == null) return;
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                State annotation = field.getAnnotation(State.class);
                String key = type.getName() + "." + field.getName();
                if (annotation == null || !state.containsKey(key)) continue;
                try {
                    field.setAccessible(true);
                    Bundler<Object> bundler = bundler(annotation);
                    field.set(target, bundler != null ? bundler.get(key, state) : state.getSerializable(key));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Can't restore " + key, e);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Bundler<Object> bundler(State annotation) throws IllegalAccessException {
        if (annotation.value() == Bundler.class) return null;
        try {
            return (Bundler<Object>) annotation.value().newInstance();
        } catch (InstantiationException e) {
            throw new IllegalStateException("Can't create " + annotation.value(), e);
        }
    }
}
