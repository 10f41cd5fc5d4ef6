/*
 * Looks up and calls public methods and constructors on classes loaded by name. A lookup takes the
 * first public member whose name, static or instance kind, and parameter count and types fit the
 * given arguments. The load, invoke and construct paths turn missing members and thrown exceptions
 * into IllegalStateException. The has and IfPresent variants report a missing member as false.
 */
package dev.bravatix.hologram;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Optional;

/**
 * Reflection helpers for the hologram providers. Public methods and constructors are matched by
 * name and by arguments, with boxed arguments matching primitive parameters. Failures come back
 * as IllegalStateException.
 */
final class ReflectionSupport {
    private ReflectionSupport() {
    }

    /**
     * Initialises the class as it loads; LinkageError is caught too, so a class whose own
     * dependencies are absent fails the same way as a missing one.
     */
    static Class<?> load(final ClassLoader loader, final String className) {
        try {
            return Class.forName(className, true, loader);
        } catch (final ClassNotFoundException | LinkageError exception) {
            throw new IllegalStateException("Could not load " + className, exception);
        }
    }

    /**
     * Searches the public methods of target's runtime class, inherited ones included; a null
     * target throws NullPointerException here.
     */
    static Object invoke(final Object target, final String name, final Object... args) {
        return call(find(target.getClass(), name, false, args)
                .orElseThrow(() -> missing(target.getClass(), name)), target, args);
    }

    static Object invokeStatic(final Class<?> type, final String name, final Object... args) {
        return call(find(type, name, true, args).orElseThrow(() -> missing(type, name)), null, args);
    }

    /**
     * Returns false without calling anything when no such method exists.
     */
    static boolean invokeIfPresent(final Object target, final String name, final Object... args) {
        // A method that exists but throws still surfaces as IllegalStateException from call.
        final Optional<Method> method = find(target.getClass(), name, false, args);
        method.ifPresent(found -> call(found, target, args));
        return method.isPresent();
    }

    static boolean invokeStaticIfPresent(final Class<?> type, final String name, final Object... args) {
        final Optional<Method> method = find(type, name, true, args);
        method.ifPresent(found -> call(found, null, args));
        return method.isPresent();
    }

    static boolean hasMethod(final Object target, final String name, final Object... args) {
        return find(target.getClass(), name, false, args).isPresent();
    }

    static boolean hasStaticMethod(final Class<?> type, final String name, final Object... args) {
        return find(type, name, true, args).isPresent();
    }

    static boolean hasCompatibleConstructor(final Class<?> type, final Object... args) {
        return constructor(type, args).isPresent();
    }

    static Object construct(final Class<?> type, final Object... args) {
        final Constructor<?> constructor = constructor(type, args)
                .orElseThrow(() -> new IllegalStateException("No matching constructor on " + type.getName()));
        try {
            return constructor.newInstance(args);
        } catch (final InvocationTargetException exception) {
            // Unwraps the reflective wrapper so the cause is the constructor's own exception.
            throw new IllegalStateException("Constructor of " + type.getName() + " failed", exception.getCause());
        } catch (final ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not construct " + type.getName(), exception);
        }
    }

    /**
     * An Optional result is returned as it is; anything else is wrapped, null as empty.
     */
    @SuppressWarnings("unchecked")
    static Optional<Object> asOptional(final Object value) {
        if (value instanceof Optional<?> optional) {
            return (Optional<Object>) optional;
        }
        return Optional.ofNullable(value);
    }

    private static Optional<Method> find(final Class<?> type, final String name, final boolean statics,
                                         final Object[] args) {
        // getMethods returns methods in no particular order, so when several overloads accept the
        // same arguments, which one is chosen is not fixed.
        return Arrays.stream(type.getMethods())
                .filter(method -> method.getName().equals(name))
                .filter(method -> Modifier.isStatic(method.getModifiers()) == statics)
                .filter(method -> accepts(method, args))
                .findFirst();
    }

    private static Optional<Constructor<?>> constructor(final Class<?> type, final Object[] args) {
        return Arrays.stream(type.getConstructors()).filter(candidate -> accepts(candidate, args)).findFirst();
    }

    private static boolean accepts(final Executable executable, final Object[] args) {
        final Class<?>[] parameters = executable.getParameterTypes();
        // Varargs are not expanded: a variable-arity method matches only when its array is passed
        // as the last argument.
        if (parameters.length != args.length) {
            return false;
        }
        for (int index = 0; index < parameters.length; index++) {
            // wrap maps a primitive parameter type to its box and leaves reference types alone, so
            // an int parameter accepts an Integer. There is no widening: a double parameter
            // accepts Double 2.5 but rejects Integer 2.
            final Class<?> parameter = MethodType.methodType(parameters[index]).wrap().returnType();
            // A null argument fits any reference parameter but no primitive one, which could not
            // be unboxed.
            if (args[index] == null ? parameters[index].isPrimitive() : !parameter.isInstance(args[index])) {
                return false;
            }
        }
        return true;
    }

    private static Object call(final Method method, final Object target, final Object[] args) {
        try {
            return method.invoke(target, args);
        } catch (final InvocationTargetException exception) {
            // As in construct, the method's own exception becomes the cause.
            throw new IllegalStateException(method.getName() + " failed", exception.getCause());
        } catch (final ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not call " + method.getName(), exception);
        }
    }

    private static IllegalStateException missing(final Class<?> type, final String name) {
        return new IllegalStateException(type.getName() + " has no matching method " + name);
    }
}
