package de.fenvonia.callabike.util

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView

/**
 * This is a global listener for manipulating the height of a [View] to make place for the keyboard
 * on the root layout view.
 * When the keyboard takes more height than [minBottomSpacerHeight], the spacer gets 4/10 of the
 * root layouts height, otherwise [minBottomSpacerHeight].
 * If the optional [loginForm] reaches below the visible area while the keyboard is shown, the
 * optional [image] gets half its initial size.
 */
class KeyboardViewSpacer(
    /**
     * The view containing the activities views, used to measure the visible area
     */
    private val rootLayout: View,
    /**
     * The view whose height is adjusted to make room for the keyboard
     */
    private val bottomSpacer: View,
    /**
     * The image that is shrunk to half its initial size while the login form is covered
     */
    private val image: ImageView? = null,
    /**
     * The layout which is checked against the bottom of the visible area
     */
    private val loginForm: View? = null,
    /**
     * Defines the minimum height of the spacer area
     */
    private val minBottomSpacerHeight: Int = 0,
) : ViewTreeObserver.OnGlobalLayoutListener {

    private var previousHeight = 0
    private var initialImageSize: Pair<Int, Int> = 0 to 0

    @Suppress("NestedBlockDepth")
    override fun onGlobalLayout() {
        if (image != null) {
            // Captured once, on the first pass where the image has a size. Later passes keep this
            // value, so halving never compounds.
            if (initialImageSize.first == 0 && initialImageSize.second == 0) {
                initialImageSize = image.width to image.height
            }
        }

        val rect = Rect()
        rootLayout.getWindowVisibleDisplayFrame(rect)

        val rootLayoutHeight = rootLayout.height
        val usableHeight = rect.bottom - rect.top

        // Root height hidden from the visible frame, mostly by the keyboard. Example: root 2000,
        // visible 1200 gives 800.
        val heightDifference = rootLayoutHeight - usableHeight

        // Updating only on change matters because requestLayout triggers another global layout
        // pass, which would otherwise re-run this endlessly.
        if (heightDifference != previousHeight) {

            bottomSpacer.layoutParams =
                bottomSpacer.layoutParams.apply {
                    height = when {
                        // Example: a root of 2000 gives a spacer of 800. The math is integer, so a
                        // root of 1999 gives 799.
                        heightDifference > minBottomSpacerHeight
                                       -> (rootLayoutHeight * 4 / 10)
                        else           -> minBottomSpacerHeight
                    }
                }
            bottomSpacer.requestLayout()
            previousHeight = heightDifference
        }

        when {
            // The image shrinks only while part of the root is hidden and the form extends below
            // the visible bottom. Otherwise the captured size is restored.
            loginForm != null && heightDifference != 0 && loginForm.bottom > rect.bottom -> {
                image?.layoutParams?.width = initialImageSize.first / 2
                image?.layoutParams?.height = initialImageSize.second / 2
            }
            else                                                                        -> {
                image?.layoutParams?.width = initialImageSize.first
                image?.layoutParams?.height = initialImageSize.second
            }
        }
    }
}
