// Stand-in for the Xposed framework's API: what the framework hands a module when an app loads.
package de.robv.android.xposed.callbacks

class XC_LoadPackage {
    /**
     * The framework's LoadPackageParam also carries processName, appInfo and isFirstApplication.
     */
    class LoadPackageParam(val packageName: String, val classLoader: ClassLoader)
}
