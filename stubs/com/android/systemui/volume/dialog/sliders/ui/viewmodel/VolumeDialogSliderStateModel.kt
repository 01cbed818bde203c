// Stand-in for SystemUI's volume dialog slider state, the class that VolumePercentHook hooks.
package com.android.systemui.volume.dialog.sliders.ui.viewmodel

import com.android.systemui.common.shared.model.Icon

class VolumeDialogSliderStateModel(
    val value: Float,
    val valueRange: ClosedFloatingPointRange<Float>,
    val icon: Icon,
)
