package orientation

/**
 * Class that computes the moving average. It can be used smoothing Sensor Event.
 */
internal class MovingAverage {
    /**
     * Circular buffer of the last windowSize values. Once full, historyIndex points at the oldest
     * entry, which is the next one overwritten.
     */
    private lateinit var historyValues: FloatArray
    private val windowSize: Int
    private var historyIndex = 0 // index used to keep history
    private var runningSum = 0f // the sum of all values
    private var historyFull = false // flag set when the window is full
    /**
     * Before the first value the divisor is 0 and the result is NaN. Example with window 3: after
     * 1, 2, 3 the sum is 6 and the average 2; adding 4 drops the 1, giving 9 / 3 = 3.
     */
    val average: Float // Calculate and return the average
        get() = runningSum / if (historyFull) windowSize else historyIndex

    /**
     * Constructor of the average with a given window size
     * It has to be greater than 0
     *
     * @param windowSize Int
     */
    constructor(windowSize: Int) {
        // Must be greater than 0. With 0, the first addValue indexes an empty array.
        this.windowSize = windowSize
        reset()
    }

    private fun reset() {
        historyValues = FloatArray(windowSize)
        historyValues.fill(Float.NaN)
        historyIndex = 0
        runningSum = 0f
        historyFull = false
    }

    fun isFull(): Boolean {
        return historyFull
    }

    fun clear() {
        reset()
    }

    /**
     * Add a new measurement value and updates the current running average.
     * If the new value is NaN (Not a Number) the current state of the window values array is resetted
     * and NaN is returned.
     *
     * @param value Float
     * @return Float the new average
     */
    fun addValue(value: Float): Float {
        // check whether the passed value is valid
        if (value.isNaN()) {
            // A NaN would stay in runningSum for good, so the whole window restarts instead.
            reset()
            return Float.NaN
        }
        // once the window is full, drop the oldest value from the sum
        if (historyFull) {
            runningSum -= historyValues[historyIndex] // subtracting the oldest value from runningSum
        }

        // update runningsum and history vector
        runningSum += value
        historyValues[historyIndex] = value

        // update the index
        ++historyIndex
        if (historyIndex == historyValues.size) {
            historyIndex = 0
            historyFull = true
        }
        return average
    }
}
