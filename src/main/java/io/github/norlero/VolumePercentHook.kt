/*
 * Xposed entry point that, only inside SystemUI, hooks every constructor of the volume slider
 * state model. After each constructor runs, it replaces the icon field with a Loaded icon that
 * wraps a PercentDrawable of the slider position. Fields and the Loaded constructor are found once
 * through reflection, so each hook call only reads value and range, computes the percent and
 * writes the icon. Setup errors are logged and leave SystemUI unhooked. Errors inside the hook are
 * logged and leave that state object as built.
 */
package io.github.norlero

import android.graphics.drawable.Drawable
import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import de.robv.android.xposed.callbacks.XC_LoadPackage
import java.lang.reflect.Constructor
import java.lang.reflect.Modifier
import kotlin.math.roundToInt

class VolumePercentHook : IXposedHookLoadPackage {

    override fun handleLoadPackage(lpparam: XC_LoadPackage.LoadPackageParam) {
        // The module is offered every loaded package, so all but SystemUI return at once.
        if (lpparam.packageName != "com.android.systemui") return
        log("loaded into ${lpparam.packageName}")
        try {
            hookSliderState(lpparam.classLoader)
        } catch (t: Throwable) {
            log("setup failed: $t")
            XposedBridge.log(t)
        }
    }

    private fun hookSliderState(cl: ClassLoader) {
        val stateClass = XposedHelpers.findClass(STATE_MODEL_CLASS, cl)
        val iconClass = XposedHelpers.findClass(ICON_CLASS, cl)
        val loadedClass = XposedHelpers.findClass(ICON_LOADED_CLASS, cl)

        // locate the fields by type rather than assuming an order: one float
        // (value), one ClosedFloatingPointRange (range) and the Icon-typed
        // field to replace.
        val declared = stateClass.declaredFields.filter { !Modifier.isStatic(it.modifiers) }
        // single throws unless exactly one field matches, for example when there are two float
        // fields. The catch in handleLoadPackage then aborts setup instead of hooking the wrong
        // field.
        val valueField = declared.single { it.type == Float::class.javaPrimitiveType }
        val rangeField = declared.single { it.type.name == "kotlin.ranges.ClosedFloatingPointRange" }
        val iconField = declared.single { iconClass.isAssignableFrom(it.type) }
        for (f in listOf(valueField, rangeField, iconField)) f.isAccessible = true
        log("state model fields: value=${valueField.name} range=${rangeField.name} icon=${iconField.name}")

        val loadedCtor = findLoadedConstructor(loadedClass)
        log("Icon.Loaded constructor: $loadedCtor")

        // afterHookedMethod runs once the constructor has assigned the fields, so value and range
        // already hold this state's numbers.
        XposedBridge.hookAllConstructors(stateClass, object : XC_MethodHook() {
            override fun afterHookedMethod(param: MethodHookParam) {
                try {
                    val state = param.thisObject
                    val value = valueField.getFloat(state)
                    val range = rangeField.get(state)
                    val percent = percentOf(value, range)
                    val icon = newLoadedIcon(loadedCtor, PercentDrawable(percent))
                    iconField.set(state, icon)
                } catch (t: Throwable) {
                    log("hook failed: $t")
                }
            }
        })
        log("hooked $STATE_MODEL_CLASS")
    }

    /** Rounded position of [value] within the closed float range, 0-100. */
    private fun percentOf(value: Float, range: Any): Int {
        val start = XposedHelpers.callMethod(range, "getStart") as Float
        val end = XposedHelpers.callMethod(range, "getEndInclusive") as Float
        val span = end - start
        // An empty or reversed range reports 0 instead of dividing by zero or inverting.
        if (span <= 0f) return 0
        // For example, value 7 in 0..15 gives 46.67, which rounds to 47. Values outside the range
        // clamp to 0 or 100.
        return (((value - start) / span) * 100f).roundToInt().coerceIn(0, 100)
    }

    /** Picks the non-synthetic constructor taking a Drawable first, with the fewest parameters. */
    private fun findLoadedConstructor(loadedClass: Class<*>): Constructor<*> {
        // minBy throws when no constructor matches, which also aborts setup.
        val ctor = loadedClass.declaredConstructors
            .filter {
                !it.isSynthetic &&
                    it.parameterTypes.firstOrNull() == Drawable::class.java
            }
            .minBy { it.parameterCount }
        ctor.isAccessible = true
        return ctor
    }

    /** Constructs Loaded with the drawable first and neutral defaults after it. */
    private fun newLoadedIcon(ctor: Constructor<*>, drawable: Drawable): Any {
        // Only parameter 0 gets the drawable. Primitive parameters get zero or false because
        // newInstance rejects null for them, and other reference types get null.
        val args = ctor.parameterTypes.mapIndexed { i, t ->
            when {
                i == 0 -> drawable
                t == Int::class.javaPrimitiveType -> 0
                t == Boolean::class.javaPrimitiveType -> false
                t == Float::class.javaPrimitiveType -> 0f
                t == Long::class.javaPrimitiveType -> 0L
                else -> null
            }
        }
        return ctor.newInstance(*args.toTypedArray())
    }

    companion object {
        const val TAG = "VolumePercent"
        const val STATE_MODEL_CLASS =
            "com.android.systemui.volume.dialog.sliders.ui.viewmodel.VolumeDialogSliderStateModel"
        const val ICON_CLASS = "com.android.systemui.common.shared.model.Icon"
        const val ICON_LOADED_CLASS = "com.android.systemui.common.shared.model.Icon\$Loaded"

        fun log(msg: String) = XposedBridge.log("[$TAG] $msg")
    }
}
