/*
 * Provides a coordinate entry row for three-word addresses such as ///limp.reserve.skews, with one
 * input field per word spread over three rows. The prefix is a fixed label before the first field,
 * and dot labels precede the second and third fields. setCoordinates fills the fields from a full
 * address, or clears and collapses the rows on empty input. validateCoordinate checks that a
 * joined string holds three non-empty words, and createProjCoordinate passes the cleaned address
 * to the listener instead of converting it here.
 */
package app.coordinates

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import app.display.DimensionUtils
import org.locationtech.proj4j.ProjCoordinate as Coordinate
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.CoordinatesItem

class What3WordsCoordinateView(context: Context) : CoordinateEntryRow(context) {

    // ///limp.reserve.skews

    private val threeWordPattern = Regex("^[^.]*\\.[^.]*\\.[^.]*$")
    /**
     * Serves both as the first row's label and as the text stripped from the front of an incoming
     * address.
     */
    private val prefix = "///"

    init {
        setTitle(CoordinatesItem.Type.W3W)
        setCoordinatesViews(firstLineViews, secondLineViews, thirdLineViews)
    }

    override fun setCoordinates(coordinate: String, showAsHint: Boolean) {
        // Empty input resets the fields and collapses the row rather than showing an error.
        if (coordinate.isEmpty()) {
            resetCoordinateViews()
            setExpanded(false)

            return
        } else if (threeWordPattern.matches(coordinate)) {
            // substringAfter returns the whole string when the prefix is missing, so
            // limp.reserve.skews and ///limp.reserve.skews both split into [limp, reserve, skews].
            // threeWordPattern has already required exactly two dots, which always gives three
            // words.
            val words = coordinate.substringAfter(prefix).split('.')
            if (words.isEmpty() || words.size < 3) {
                resetCoordinateViews()
                setExpanded(false)
                return
            }

            // k is shared across the three rows, so each row's single field takes the next word:
            // words 0, 1 and 2 go to the first, second and third rows, and label and spacer views
            // are skipped.
            var k = 0
            coordinateViewFirst?.let { viewGroup ->
                for (i in 0 until viewGroup.childCount) {
                    val view = viewGroup.getChildAt(i)
                    if (view is CoordinateField) {
                        if (showAsHint) {
                            view.hint = words[k]
                        } else {
                            view.setText(words[k], TextView.BufferType.EDITABLE)
                        }
                        k++
                    }
                }
            }
            coordinateViewSecond?.let { viewGroup ->
                for (i in 0 until viewGroup.childCount) {
                    val view = viewGroup.getChildAt(i)
                    if (view is CoordinateField) {
                        if (showAsHint) {
                            view.hint = words[k]
                        } else {
                            view.setText(words[k], TextView.BufferType.EDITABLE)
                        }
                        k++
                    }
                }
            }
            coordinateViewThird?.let { viewGroup ->
                for (i in 0 until viewGroup.childCount) {
                    val view = viewGroup.getChildAt(i)
                    if (view is CoordinateField) {
                        if (showAsHint) {
                            view.hint = words[k]
                        } else {
                            view.setText(words[k], TextView.BufferType.EDITABLE)
                        }
                        k++
                    }
                }
            }
        } else if (!showAsHint) {
            val toast = Toast.makeText(context, R.string.coordinates_invalidcoordinate, Toast.LENGTH_SHORT)
            val yOffset = DimensionUtils.dpToPixelSize(context, 90f)
            toast.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, yOffset)
            toast.show()
        }
    }

    private val firstLineViews: List<View>
        get() {
            val firstLineViews = mutableListOf<View>()

            // First
            firstLineViews.add(getTextView(prefix))
            firstLineViews.add(spacerView)
            firstLineViews.add(CoordinateField(context, this).apply {
                this.configuration = CoordinateField.Configuration(
                    pattern = Regex("^.*$"),
                    maxLength = 45,
                    example = "limp",
                    inputType = InputType.TYPE_CLASS_TEXT,
                    filters = letterDotOrSlashInputFilter,
                    listener = this@What3WordsCoordinateView
                )
            })

            return firstLineViews
        }

    private val secondLineViews: List<View>
        get() {
            val secondLineViews = mutableListOf<View>()

            // Second
            secondLineViews.add(getTextView("//", true))
            secondLineViews.add(getTextView("."))
            secondLineViews.add(spacerView)
            secondLineViews.add(CoordinateField(context, this).apply {
                this.configuration = CoordinateField.Configuration(
                    pattern = Regex("^.*$"),
                    maxLength = 45,
                    example = "reserve",
                    inputType = InputType.TYPE_CLASS_TEXT,
                    filters = letterDotOrSlashInputFilter,
                    listener = this@What3WordsCoordinateView
                )
            })

            return secondLineViews
        }

    private val thirdLineViews: List<View>
        get() {
            val thirdLineViews = mutableListOf<View>()

            // Third
            thirdLineViews.add(getTextView("//", true))
            thirdLineViews.add(getTextView("."))
            thirdLineViews.add(spacerView)
            // Unlike the first two word fields, this last one uses letterInputFilter and sets
            // nextFieldOnReturn to false.
            thirdLineViews.add(CoordinateField(context, this).apply {
                this.configuration = CoordinateField.Configuration(
                    pattern = Regex("^.*$"),
                    maxLength = 45,
                    example = "skews",
                    nextFieldOnReturn = false,
                    inputType = InputType.TYPE_CLASS_TEXT,
                    filters = letterInputFilter,
                    listener = this@What3WordsCoordinateView
                )
            })

            return thirdLineViews
        }

    /**
     * Returns true after showing the first problem found and false when three words are present.
     * Whitespace is removed first, so /// limp . reserve . skews becomes ///limp.reserve.skews.
     */
    override fun validateCoordinate(coordinate: String): Boolean? {
        val sb = StringBuilder()
        coordinate.forEach {
            if (!it.isWhitespace()) {
                sb.append(it)
            }
        }
        val cleanedCoordinates = sb.toString()

        // Removing every slash drops the prefix, so ///limp.reserve.skews splits into [limp,
        // reserve, skews]; exactly two dots are needed for three fields.
        val fields = cleanedCoordinates.replace("/", "").split(".")

        // Is empty?
        if (fields.isEmpty() || fields.size != 3) {
            showError(context.getString(R.string.coordinates_invalidcoordinate))
            return true
        }

        // First word.
        if (fields[0].isEmpty()) {
            showError(context.getString(R.string.coordinates_missingfirstword))
            return true
        }

        // Second word.
        if (fields[1].substringAfter("//.").isEmpty()) {
            showError(context.getString(R.string.coordinates_missingsecondword))
            return true
        }

        // Third word.
        if (fields[2].substringAfter("//.").isEmpty()) {
            showError(context.getString(R.string.coordinates_missingthirdword))
            return true
        }

        return false
    }

    /**
     * Returns null in every case. For the matching type, it clears the error and, if a listener is
     * set, passes the address without whitespace or slashes to onCoordinateW3W, for example
     * limp.reserve.skews. Without a listener nothing else happens.
     */
    override fun createProjCoordinate(type: String, coordinate: String): Coordinate? {
        if (this.type != type) {
            return null
        }

        clearError()

        listener?.let {
            val sb = StringBuilder()
            coordinate.forEach {
                if (!it.isWhitespace()) {
                    sb.append(it)
                }
            }
            val cleanedCoordinates = sb.toString()

            // Here it is the listener again: the it inside forEach above is each character and
            // shadows the listener only within that lambda.
            it.onCoordinateW3W(cleanedCoordinates.replace("/", ""))
        }

        return null
    }
}
