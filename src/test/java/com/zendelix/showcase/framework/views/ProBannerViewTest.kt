package com.zendelix.showcase.framework.views

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProBannerViewTest {

    @Test
    fun theFramesRoundedCornersJoinItsEdgesOnAMediumDensityScreen() {
        // Robolectric's screen is medium density: 1dp is 1px, so the frame's margin is 10px and its padding 20px.
        val view = ProBannerView(RuntimeEnvironment.getApplication(), null)
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY))
        view.layout(0, 0, 400, 200)
        val bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))

        // Between the corner and the start of each edge (x or y 25 on the 10px line) the white outline runs on.
        assertEquals(Color.WHITE, bitmap.getPixel(25, 10))
        assertEquals(Color.WHITE, bitmap.getPixel(10, 25))
        assertEquals(Color.WHITE, bitmap.getPixel(374, 189))
        assertEquals(Color.WHITE, bitmap.getPixel(389, 174))
    }
}
