package id.pribeza.android.shared.custom_view

import android.content.Context
import android.support.design.bottomnavigation.LabelVisibilityMode
import android.support.design.internal.BottomNavigationItemView
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.support.transition.TransitionSet
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView

/**
 * A BottomNavigationView whose selection animation, shifting and labels can be switched off.
 * Shifting and labels go through the public label visibility mode and horizontal translation of
 * support design 28.0.0; the animation is reached through the private fields of its menu and item
 * views, which have no public setter there.
 */
class BottomNavigationViewEx : BottomNavigationView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    // null until enableShiftingMode is called: the default mode shifts with more than three items.
    private var shiftingMode: Boolean? = null
    private var textVisible = true
    // The selected label's own size, kept so that enableAnimation(true) can bring it back.
    private var largeLabelTextSize = 0f

    /**
     * Without animation the selection changes at once and the selected label keeps the size of
     * the others, so the icons do not move.
     */
    fun enableAnimation(enable: Boolean) {
        val menuView = getMenuView()
        val transitionSet = getField(BottomNavigationMenuView::class.java, "set").get(menuView) as TransitionSet
        transitionSet.duration = if (enable) ACTIVE_ANIMATION_DURATION_MS else 0L

        for (i in 0 until menuView.childCount) {
            val itemView = menuView.getChildAt(i) as? BottomNavigationItemView ?: continue
            val smallLabel = getField(BottomNavigationItemView::class.java, "smallLabel").get(itemView) as TextView
            val largeLabel = getField(BottomNavigationItemView::class.java, "largeLabel").get(itemView) as TextView
            if (!enable) {
                if (largeLabelTextSize == 0f) largeLabelTextSize = largeLabel.textSize
                largeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallLabel.textSize)
            } else if (largeLabelTextSize != 0f) {
                largeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeLabelTextSize)
            }
            // Recomputes the item's shift and scale factors from the two label sizes.
            val calculateTextScaleFactors = BottomNavigationItemView::class.java.getDeclaredMethod(
                    "calculateTextScaleFactors", Float::class.javaPrimitiveType, Float::class.javaPrimitiveType)
            calculateTextScaleFactors.isAccessible = true
            calculateTextScaleFactors.invoke(itemView, smallLabel.textSize, largeLabel.textSize)
        }
        menuView.updateMenuView()
    }

    /**
     * Shifting mode shows only the selected item's label and gives that item more room.
     */
    fun enableShiftingMode(enable: Boolean) {
        shiftingMode = enable
        updateLabelVisibilityMode()
    }

    /**
     * Whether the selected item widens and the others move aside in shifting mode.
     */
    fun enableItemShiftingMode(enable: Boolean) {
        isItemHorizontalTranslationEnabled = enable
    }

    fun setTextVisibility(visible: Boolean) {
        textVisible = visible
        updateLabelVisibilityMode()
    }

    private fun updateLabelVisibilityMode() {
        val shifting = shiftingMode
        labelVisibilityMode = when {
            !textVisible -> LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED
            shifting == null -> LabelVisibilityMode.LABEL_VISIBILITY_AUTO
            shifting -> LabelVisibilityMode.LABEL_VISIBILITY_SELECTED
            else -> LabelVisibilityMode.LABEL_VISIBILITY_LABELED
        }
    }

    private fun getMenuView(): BottomNavigationMenuView =
            getField(BottomNavigationView::class.java, "menuView").get(this) as BottomNavigationMenuView

    private fun getField(type: Class<*>, name: String) =
            type.getDeclaredField(name).apply { isAccessible = true }

    companion object {
        // The duration that BottomNavigationMenuView gives its selection transition.
        private const val ACTIVE_ANIMATION_DURATION_MS = 115L
    }
}
