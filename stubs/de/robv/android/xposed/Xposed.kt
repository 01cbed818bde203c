// Stand-in for the Xposed framework's API, which no registry serves. The framework hooks ART
// natively; here constructor hooks run when the host constructs through XposedHelpers.newInstance.
package de.robv.android.xposed

import de.robv.android.xposed.callbacks.XC_LoadPackage

interface IXposedHookLoadPackage {
    fun handleLoadPackage(lpparam: XC_LoadPackage.LoadPackageParam)
}

abstract class XC_MethodHook {
    open fun afterHookedMethod(param: MethodHookParam) {}

    class MethodHookParam(val thisObject: Any?)
}

object XposedBridge {
    internal val constructorHooks = mutableMapOf<Class<*>, MutableList<XC_MethodHook>>()

    /** The framework's log; this stand-in writes it to standard output. */
    fun log(text: String) = println(text)

    fun log(t: Throwable) = t.printStackTrace(System.out)

    /**
     * The framework hooks the constructors at once and returns the unhooks; this stub only records
     * the callback and returns nothing.
     */
    fun hookAllConstructors(hookClass: Class<*>, callback: XC_MethodHook) {
        constructorHooks.getOrPut(hookClass) { mutableListOf() }.add(callback)
    }
}

object XposedHelpers {
    fun findClass(className: String, classLoader: ClassLoader?): Class<*> =
        Class.forName(className, false, classLoader)

    fun callMethod(obj: Any, methodName: String, vararg args: Any?): Any? {
        val method = generateSequence<Class<*>>(obj.javaClass) { it.superclass }
            .flatMap { it.declaredMethods.asSequence() }
            .first { it.name == methodName && fits(it.parameterTypes, args) }
        method.isAccessible = true
        return method.invoke(obj, *args)
    }

    fun newInstance(clazz: Class<*>, vararg args: Any?): Any {
        // When no constructor fits, first throws NoSuchElementException here, where the framework
        // throws NoSuchMethodError.
        val ctor = clazz.declaredConstructors.first { fits(it.parameterTypes, args) }
        ctor.isAccessible = true
        val obj = ctor.newInstance(*args)
        XposedBridge.constructorHooks[clazz]?.forEach { it.afterHookedMethod(XC_MethodHook.MethodHookParam(obj)) }
        return obj
    }

    private fun fits(types: Array<Class<*>>, args: Array<out Any?>) = types.size == args.size &&
        types.indices.all { i -> args[i]?.let { types[i].kotlin.javaObjectType.isInstance(it) } ?: !types[i].isPrimitive }
}
