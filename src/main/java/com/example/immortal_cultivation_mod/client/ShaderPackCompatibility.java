package com.example.immortal_cultivation_mod.client;

import java.lang.reflect.Method;

/**
 * Asks Iris/Oculus, when present, whether a shader pack is in use and whether the shadow pass is
 * being drawn. Without it both answers are false and the mod's own core shaders are used.
 */
public final class ShaderPackCompatibility {
    private static final String IRIS_API = "net.irisshaders.iris.api.v0.IrisApi";

    /**
     * Set before the lookup, so a failed lookup is not retried on every call; the null methods
     * then make ask() return false.
     */
    private static boolean resolved;
    private static Object api;
    private static Method shaderPackInUse;
    private static Method renderingShadowPass;

    private ShaderPackCompatibility() {
    }

    public static boolean isShaderPackActive() {
        resolve();
        return ask(shaderPackInUse);
    }

    public static boolean isRenderingShadowPass() {
        resolve();
        return ask(renderingShadowPass);
    }

    /** The mod's core shaders clash with a shader pack's pipeline, so they run only without one. */
    public static boolean useCustomCoreShaders() {
        return !isShaderPackActive();
    }

    private static boolean ask(Method method) {
        if (method == null) {
            return false;
        }
        try {
            // Any failure during the call, including a null result, counts as "no shader pack", so
            // the custom shaders stay on.
            return (Boolean) method.invoke(api);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return false;
        }
    }

    /**
     * Synchronized so that concurrent first calls run the lookup only once.
     */
    private static synchronized void resolve() {
        if (resolved) {
            return;
        }
        resolved = true;
        try {
            Class<?> type = Class.forName(IRIS_API);
            api = type.getMethod("getInstance").invoke(null);
            shaderPackInUse = type.getMethod("isShaderPackInUse");
            renderingShadowPass = type.getMethod("isRenderingShadowPass");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            api = null;
            shaderPackInUse = null;
            renderingShadowPass = null;
        }
    }
}
