/*
 * Shows a ten-page weather forecast pager for one object, one child page per day index, with a dot
 * indicator tied to the pager. onCreate reads the id, type and starting day from the arguments set
 * by newInstance. onCreateView builds the pager adapter only when an id is present, then selects
 * the starting day and links the dots to the pager.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import app.binding.LayoutHolder
import com.google.android.material.tabs.TabLayout
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.framework.MapContainerFragment

class WeatherDayFragment2 : MapContainerFragment() {

    private var pager: ViewPager? = null

    private var dotsLayout: TabLayout? = null

    private var ooiId: String? = null

    private var ooiType: OoiType = OoiType.OTHER

    /**
     * A value of -1 marks a missing "weather_day" argument.
     */
    private var weatherDay: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ooiId = arguments?.getString("ooi_id")
        // This cast requires "ooi_type" to be present; a missing argument or a missing bundle
        // makes it throw.
        ooiType = arguments?.getSerializable("ooi_type") as OoiType
        weatherDay = arguments?.getInt("weather_day", -1) ?: -1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(
            R.layout.fragment_weather_day_view_pager_module,
            inflater,
            container
        )
        val view = holder.view

        setupToolbar(view?.findViewById<Toolbar>(R.id.toolbar))

        pager = view.findViewById(R.id.weather_day_view_pager)

        val injectedOoiId = ooiId
        if (injectedOoiId != null) {
            val pagerAdapter = WeatherDayPagerAdapter(childFragmentManager, injectedOoiId, ooiType)
            pager?.adapter = pagerAdapter
        }

        // Selects the starting day page; for example, weatherDay 3 shows the fourth page, at
        // position 3, first.
        pager?.setCurrentItem(weatherDay)

        dotsLayout = view.findViewById(R.id.weather_day_view_pager_dots)
        // Passing true lets the dots rebuild when the pager's adapter changes, so there is one dot
        // per page.
        dotsLayout?.setupWithViewPager(pager, true)

        markInsetsDirty(view)

        return view
    }

    inner class WeatherDayPagerAdapter(fm: FragmentManager, val ooiId: String, val ooiType: OoiType) : FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return WeatherDayFragment.newInstance(ooiId, null, ooiType, position)
        }

        override fun getCount(): Int {
            // Positions 0 through 9 each become a WeatherDayFragment built with the same id and
            // type, using the position as its day.
            return 10
        }
    }

    companion object {

        /**
         * When moduleTitle is null, the title falls back to the weather forecast string resource
         * id.
         */
        fun newInstance(ooiId: String, moduleTitle: String?, ooiType: OoiType, day: Int): WeatherDayFragment2 {
            val fragment = WeatherDayFragment2()

            val args = Bundle()
            if (moduleTitle != null) {
                args.putString("module_title", moduleTitle)
            } else {
                args.putInt("module_title_id", R.string.weather_forecast)
            }
            args.putString("ooi_id", ooiId)
            args.putSerializable("ooi_type", ooiType)
            args.putInt("weather_day", day)

            fragment.arguments = args

            return fragment
        }
    }
}
