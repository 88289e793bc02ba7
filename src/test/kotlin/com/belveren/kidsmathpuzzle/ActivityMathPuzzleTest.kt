/*
 * Plays ActivityMathPuzzle through its views. equations tells the shown layout from which
 * answer-slot ids exist, answer recomputes each equation from the shown numbers and sign
 * drawables, and solve taps each slot and then the tile holding its answer. Sounds are seen
 * through a ShadowMediaPlayer create listener that collects every player into started, and field
 * reads the ad manager's private interstitialAd. The tests cover the first puzzle, grading,
 * switching level and range, the exit dialog and the ad counter.
 */
package com.belveren.kidsmathpuzzle

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class ActivityMathPuzzleTest {
    /**
     * Read on each use, so it is always the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MainTTSApplication
    private val started = mutableListOf<ShadowMediaPlayer>()
    private lateinit var activity: ActivityMathPuzzle

    @Before
    fun setUp() {
        // Every source gets empty media info so that players can be created and started under
        // Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        // Collects every player's shadow, so soundPlayed can later look for a given source in the
        // STARTED state.
        ShadowMediaPlayer.setCreateListener { _, shadow -> started.add(shadow) }
    }

    private fun launch() {
        activity = Robolectric.buildActivity(ActivityMathPuzzle::class.java).setup().get()
        idle()
    }

    /**
     * Runs 200 ms of posted main-thread work; the first puzzle only shows up once this has run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    private fun view(id: Int) = activity.findViewById<View>(id)

    private fun text(id: Int) = (view(id) as TextView).text.toString()

    /**
     * Image views are compared by their drawable and other views by their background, using the
     * resource id the shadow recorded.
     */
    private fun resId(view: View) =
        shadowOf(if (view is ImageView) view.drawable else view.background).createdFromResId

    private fun soundPlayed(sound: Int) =
        started.any { it.sourceResId == sound && it.state == ShadowMediaPlayer.State.STARTED }

    /** The equations of the shown level: numbers and signs alternating, then the answer slot. */
    private fun equations(): List<List<Int>> {
        // Rows and columns list the ids of a 3x3 number grid with the signs between numbers; each
        // layout uses only part of them.
        val rows = listOf(
            listOf(R.id.tv_col1_n1, R.id.iv_col1_sign1, R.id.tv_col1_n2, R.id.iv_col1_sign2, R.id.tv_col1_n3, R.id.tv_col1_ans1),
            listOf(R.id.tv_col3_n1, R.id.iv_col3_sign1, R.id.tv_col3_n2, R.id.iv_col3_sign2, R.id.tv_col3_n3, R.id.tv_col3_ans1),
            listOf(R.id.tv_col5_n1, R.id.iv_col5_sign1, R.id.tv_col5_n2, R.id.iv_col5_sign2, R.id.tv_col5_n3, R.id.tv_col5_ans1))
        val columns = listOf(
            listOf(R.id.tv_col1_n1, R.id.iv_col2_sign1, R.id.tv_col3_n1, R.id.iv_col4_sign1, R.id.tv_col5_n1),
            listOf(R.id.tv_col1_n2, R.id.iv_col2_sign2, R.id.tv_col3_n2, R.id.iv_col4_sign2, R.id.tv_col5_n2),
            listOf(R.id.tv_col1_n3, R.id.iv_col2_sign3, R.id.tv_col3_n3, R.id.iv_col4_sign3, R.id.tv_col5_n3))
        val columnAnswers = listOf(R.id.tv_col7_ans1, R.id.tv_col7_ans2, R.id.tv_col7_ans3)
        // tv_col5_ans2 exists only in the 2x2 layout: two rows and two columns of two numbers, so
        // 4 numbers and 4 slots. Without tv_col1_n3 there are three rows of two numbers and two
        // columns of three, so 6 numbers and 5 slots. Otherwise it is 3x3: 9 numbers and 6 slots.
        return when {
            view(R.id.tv_col5_ans2) != null -> listOf(rows[0].take(3) + R.id.tv_col1_ans1,
                rows[1].take(3) + R.id.tv_col3_ans1, columns[0].take(3) + R.id.tv_col5_ans1,
                columns[1].take(3) + R.id.tv_col5_ans2)
            view(R.id.tv_col1_n3) == null -> listOf(rows[0].take(3) + R.id.tv_col1_ans1,
                rows[1].take(3) + R.id.tv_col3_ans1, rows[2].take(3) + R.id.tv_col5_ans1,
                columns[0] + columnAnswers[0], columns[1] + columnAnswers[1])
            else -> rows + columns.zip(columnAnswers) { column, answer -> column + answer }
        }
    }

    /** Worked out left to right from what the screen shows; each sign must be minus exactly when
     *  the running result is larger than the next number. */
    private fun answer(equation: List<Int>): Int {
        // Index 0 is a number, odd indexes are signs and the last is the slot. For 7, minus, 3 the
        // sign must be minus because 7 > 3, giving 4; for 3 and 7 it must be plus, giving 10, so
        // no result goes below zero.
        var result = text(equation[0]).toInt()
        for (i in 1 until equation.size - 1 step 2) {
            val next = text(equation[i + 1]).toInt()
            val minus = resId(view(equation[i])) == R.drawable.sign_minus
            assertEquals("sign at ${equation[i]}", result > next, minus)
            result = if (minus) result - next else result + next
        }
        return result
    }

    /**
     * A set, because each number sits in both a row and a column equation.
     */
    private fun numbers() = equations().flatMap { it.dropLast(1).filterIndexed { i, _ -> i % 2 == 0 } }.toSet()

    /**
     * Relies on num_1 to num_10 having consecutive integer ids.
     */
    private fun tiles() = (0 until 10).map { view(R.id.num_1 + it) as MyTextView }

    /** Fills every slot with its answer, except the slot at index wrong, which gets another tile. */
    private fun solve(wrong: Int = -1) {
        for ((i, equation) in equations().withIndex()) {
            val answer = answer(equation)
            view(equation.last()).performClick()
            // The != acts as exclusive or: it picks the tile equal to the answer, except at index
            // wrong, where it picks the first tile that is not equal.
            tiles().first { (it.text.toString().toInt() == answer) != (i == wrong) }.performClick()
        }
    }

    private fun assertFreshPuzzle(numberCount: Int, slotCount: Int, range: IntRange) {
        val numbers = numbers()
        assertEquals(numberCount, numbers.size)
        assertTrue(numbers.all { text(it).toInt() in range })
        val slots = equations().map { view(it.last()) as MyTextView }
        assertEquals(slotCount, slots.size)
        assertTrue(slots.all { it.text.isEmpty() && !it.bHasValue && !it.bCorrectAnswer })
        val tileValues = tiles().map { it.text.toString().toInt() }
        // Ten distinct tile values, and among them the answer of every equation.
        assertEquals(10, tileValues.toSet().size)
        assertTrue(tileValues.containsAll(equations().map { answer(it) }))
    }

    @Test
    fun firstPuzzleAppearsAfterTheFirstLayoutPass() {
        launch()
        assertFreshPuzzle(4, 4, 0..10)
    }

    @Test
    fun allRightAnswersLockTheSlotsAndOpenTheGameOverDialog() {
        launch()
        solve()
        val slots = equations().map { view(it.last()) as MyTextView }
        assertTrue(slots.all { it.bCorrectAnswer && resId(it) == R.drawable.answer_correct })
        assertTrue(soundPlayed(R.raw.correct_ans))
        // Solving adds something to the content view besides the layout itself.
        assertTrue(activity.findViewById<ViewGroup>(android.R.id.content).childCount > 1)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.gameOverApp), dialog.findViewById<TextView>(R.id.message).text)
        val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(activity.getString(R.string.exit_app), button.text)
        // The game-over dialog offers only the exit_app button; as checked below, clicking it
        // brings a fresh puzzle of the same layout rather than exiting.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)

        button.performClick()
        idle()
        assertFreshPuzzle(4, 4, 0..10)
    }

    @Test
    fun wrongAnswerIsMarkedAndRightOnesLock() {
        launch()
        val first = view(equations()[0].last()) as MyTextView
        // With no slot selected, tapping a tile enters nothing.
        tiles()[0].performClick()
        assertFalse(first.bHasValue)

        solve(wrong = 0)
        assertEquals(R.drawable.answer_wrong, resId(first))
        assertFalse(first.bCorrectAnswer)
        assertTrue(soundPlayed(R.raw.wrong))
        // While any slot is wrong, the game-over dialog does not open.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        val second = view(equations()[1].last()) as MyTextView
        assertTrue(second.bCorrectAnswer)
        // Tapping a slot that is locked as correct keeps its correct background.
        second.performClick()
        assertEquals(R.drawable.answer_correct, resId(second))

        // Entering the right value in the first slot completes the puzzle and opens the dialog.
        first.performClick()
        tiles().first { it.text.toString().toInt() == answer(equations()[0]) }.performClick()
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun levelIconsSwitchLayouts() {
        launch()
        view(R.id.iv_second).performClick()
        assertEquals(R.drawable.level_second_on, resId(view(R.id.iv_second)))
        assertEquals(R.drawable.level_first_off, resId(view(R.id.iv_first)))
        assertFreshPuzzle(6, 5, 0..10)
        solve()
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog())

        view(R.id.iv_third).performClick()
        assertFreshPuzzle(9, 6, 0..10)
        val shown = numbers().map { text(it) }
        // Tapping the level already selected keeps the same numbers instead of making a new
        // puzzle.
        view(R.id.iv_third).performClick()
        assertEquals(shown, numbers().map { text(it) })
        solve()
        assertTrue(equations().all { (view(it.last()) as MyTextView).bCorrectAnswer })
    }

    @Test
    fun rangeIconsDrawFromTheirRangeAndKeepTheLayout() {
        launch()
        // Kept so that the test can show that a range change reuses the same grid view.
        val grid = activity.findViewById<ViewGroup>(R.id.ll_puzzle).getChildAt(0)
        // Each range icon makes a new puzzle within its range; the easy range is 0..10, as the
        // other tests show.
        for ((icon, range) in listOf(R.id.iv_medium to 10..25, R.id.iv_hard to 25..50, R.id.iv_expert to 50..100)) {
            view(icon).performClick()
            assertFreshPuzzle(4, 4, range)
        }
        assertEquals(R.drawable.expert_on, resId(view(R.id.iv_expert)))
        assertEquals(R.drawable.easy_off, resId(view(R.id.iv_easy)))
        assertSame(grid, activity.findViewById<ViewGroup>(R.id.ll_puzzle).getChildAt(0))
        val shown = numbers().map { text(it) }
        // Tapping the selected range again keeps the numbers.
        view(R.id.iv_expert).performClick()
        assertEquals(shown, numbers().map { text(it) })
    }

    @Test
    fun backOpensTheExitDialog() {
        launch()
        activity.onBackPressedDispatcher.onBackPressed()
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.exit_app_message), dialog.findViewById<TextView>(R.id.message).text)
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        // No closes the dialog and leaves the activity running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
        // Leaving with a low counter is expected to load an interstitial into the ad manager.
        assertNotNull(field(app.adManager!!, "interstitialAd"))
    }

    @Test
    fun exitAsksForNoAdOnceTheCounterReachesFive() {
        launch()
        // At a counter of 5 the exit path loads no interstitial.
        app.adCounter = 5
        activity.onBackPressedDispatcher.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
        assertNull(field(app.adManager!!, "interstitialAd"))
    }

    @Test
    fun noSoundWhileSoundIsDisabled() {
        // Turned off before launch; started still being non-empty shows that players are created,
        // only the wrong-answer sound is never started.
        app.ttsSoundEnabled = false
        launch()
        solve(wrong = 0)
        assertFalse(soundPlayed(R.raw.wrong))
        assertNotEquals(0, started.size)
    }
}

/**
 * Reads a private field by reflection; getDeclaredField looks only at owner's own class, not its
 * superclasses, and throws NoSuchFieldException if the name is absent.
 */
fun field(owner: Any, name: String): Any? =
    owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)
