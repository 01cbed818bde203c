// Stand-in for SystemUI's icon model: VolumePercentHook builds an Icon.Loaded from a Drawable.
package com.android.systemui.common.shared.model

import android.graphics.drawable.Drawable

sealed class Icon {
    class Loaded(val drawable: Drawable) : Icon()
}
