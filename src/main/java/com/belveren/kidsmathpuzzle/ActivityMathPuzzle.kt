/*
 * Runs an arithmetic grid puzzle in which the player fills blank result slots with numbers picked
 * from ten tiles. Two sets of option icons drive it: level (1 to 3) picks which grid layout is
 * inflated into llPuzzle and how many operands and results it has, and range picks the inclusive
 * bounds that random operands and filler tiles come from. rebuildPuzzle draws the operands and
 * works out each result with plus or minus so that no result is negative, then fillNumberButtons
 * puts those results and distinct random fillers on the tiles. Tapping a slot selects it, tapping
 * a tile writes its number there, and checkAnswers grades the grid once every slot holds a value.
 * The first grid is built only after a short delay in onCreate, and every later rebuild, option
 * tap and slot tap relies on the views and layout params set up then.
 */
package com.belveren.kidsmathpuzzle

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.TextViewCompat
import androidx.core.widget.TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM
import app.ui.AdBanner
import app.ui.DialogListener
import app.ui.ExitDialog
import app.ui.SoundPlayer
import com.plattysoft.leonids.ParticleSystem
import java.util.ArrayList
import java.util.Collections
import kotlin.random.Random

/**
 * Acts as the click listener for every icon, slot and tile, and as the DialogListener for
 * dlgClose, so all input arrives either in onClick or in the dialog callbacks below.
 */
class ActivityMathPuzzle : AppCompatActivity(), DialogListener, View.OnClickListener {
    /**
     * Level icons. onOptionClicked turns all three off with resetLevelIcons and then lights the
     * one that was tapped.
     */
    private lateinit var ivLevelFirst: ImageView
    private lateinit var ivLevelSecond: ImageView
    private lateinit var ivLevelThird: ImageView
    /**
     * Views inside the inflated puzzle layout. initPuzzleViews binds only those the current
     * level's layout has, so a field outside that level is either unbound or still points into a
     * layout that is no longer shown. Touch these only under the same level checks used in this
     * class.
     */
    private lateinit var tvCol1N1: MyTextView
    private lateinit var ivCol1Sign1: ImageView
    private lateinit var tvCol1N2: MyTextView
    private lateinit var tvCol1Ans1: MyTextView
    private lateinit var ivCol1Sign2: ImageView
    private lateinit var tvCol1N3: MyTextView
    private lateinit var ivCol2Sign1: ImageView
    private lateinit var ivCol2Sign2: ImageView
    private lateinit var ivCol2Sign3: ImageView
    private lateinit var tvCol3N1: MyTextView
    private lateinit var ivCol3Sign1: ImageView
    private lateinit var tvCol3N2: MyTextView
    private lateinit var ivCol3Sign2: ImageView
    private lateinit var tvCol3N3: MyTextView
    private lateinit var tvCol3Ans1: MyTextView
    private lateinit var ivCol4Sign1: ImageView
    private lateinit var ivCol4Sign2: ImageView
    private lateinit var ivCol4Sign3: ImageView
    private lateinit var tvCol5N1: MyTextView
    private lateinit var ivCol5Sign1: ImageView
    private lateinit var tvCol5N2: MyTextView
    private lateinit var ivCol5Sign2: ImageView
    private lateinit var tvCol5N3: MyTextView
    private lateinit var tvCol5Ans1: MyTextView
    private lateinit var tvCol5Ans2: MyTextView
    private lateinit var tvCol7Ans1: MyTextView
    private lateinit var tvCol7Ans2: MyTextView
    private lateinit var tvCol7Ans3: MyTextView
    /**
     * The grid currently inside llPuzzle. It is replaced only when rebuildPuzzle runs with
     * createNew set.
     */
    private lateinit var vPuzzle: View
    private lateinit var ivEasy: ImageView
    private lateinit var ivMedium: ImageView
    private lateinit var ivHard: ImageView
    private lateinit var ivExpert: ImageView
    private lateinit var llPuzzle: LinearLayout
    /**
     * Square size shared by every grid. sizePuzzleLayout computes it once, and each newly inflated
     * layout reuses it.
     */
    private lateinit var puzzleLayoutParams: LinearLayout.LayoutParams
    /**
     * Full display size in pixels, read once in onCreate and used only by sizePuzzleLayout.
     */
    private var screenWidth = 0
    private var screenHeight = 0
    /**
     * Selects the grid layout. onOptionClicked only ever assigns 1, 2 or 3, and every level branch
     * in this class relies on that.
     */
    private var level = 1
    /**
     * Inclusive bounds for random operands and filler tiles. They start at the easy preset, 0 to
     * 10, and each preset in onOptionClicked has its own upper bound.
     */
    private var lowerBound = 0
    private var upperBound = 10
    private lateinit var soundPlayer: SoundPlayer
    /**
     * Operands of the current puzzle. On levels 1 and 2, col1Value3 and col3Value1 are the pair
     * shown in tvCol3N1 and tvCol3N2, and level 2 shows col3Value2 and col3Value3 in tvCol5N1 and
     * tvCol5N2. Values that the level does not draw stay at zero from resetAnswers.
     */
    private var col1Value1 = 0
    private var col1Value2 = 0
    private var col1Value3 = 0
    private var col3Value1 = 0
    private var col3Value2 = 0
    private var col3Value3 = 0
    private var col5Value1 = 0
    private var col5Value2 = 0
    private var col5Value3 = 0
    /**
     * Expected results, each graded against one slot in checkAnswers. col1Answer, col3Answer and
     * col5Answer go to tvCol1Ans1, tvCol3Ans1 and tvCol5Ans1. col5Answer2 goes to tvCol5Ans2 on
     * level 1 but to tvCol7Ans1 on levels 2 and 3. col7Answer2 and col7Answer3 go to tvCol7Ans2
     * and tvCol7Ans3.
     */
    private var col1Answer = 0
    private var col3Answer = 0
    private var col5Answer = 0
    private var col5Answer2 = 0
    private var col7Answer2 = 0
    private var col7Answer3 = 0
    /**
     * Ten number tiles, index-matched to numberTextIds. They live in the activity layout rather
     * than the puzzle, so they are bound once in onCreate and survive every rebuild.
     */
    private lateinit var numberTextViews: Array<MyTextView?>
    private val numberTextIds = intArrayOf(
        R.id.num_1,
        R.id.num_2,
        R.id.num_3,
        R.id.num_4,
        R.id.num_5,
        R.id.num_6,
        R.id.num_7,
        R.id.num_8,
        R.id.num_9,
        R.id.num_10
    )
    /**
     * Values for the tiles. The list must be empty before fillNumberButtons runs, because that
     * method stops adding only when the size equals exactly the tile count.
     */
    private val numberChoices = ArrayList<Int>()
    /**
     * The slot the next number tile writes into. It is null until the player taps an answer slot,
     * and again once a new layout replaces the slots.
     */
    private var selectedAnswerView: MyTextView? = null
    private lateinit var adsContainer: LinearLayout
    /**
     * One dialog serves both the exit prompt and the game-over prompt, and its outcomes reach this
     * activity through the DialogListener methods. It is created in every case, which is why the
     * lifecycle methods call it without a null check.
     */
    private lateinit var dlgClose: ExitDialog
    /**
     * Created only when ads are enabled, so every use goes through a null-safe call.
     */
    private var adHelper: AdBanner? = null
    private lateinit var appObject: MainTTSApplication

    /**
     * Enabled from the start and never disabled here, so back opens the exit dialog instead of
     * closing the activity directly.
     */
    private val backPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            showExitDialog()
        }
    }

    /**
     * Binds the fixed views and listeners, styles the tiles, adds the banner when ads are on, and
     * defers building the first grid.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_math_puzzle)

        appObject = applicationContext as MainTTSApplication

        screenHeight = resources.displayMetrics.heightPixels
        screenWidth = resources.displayMetrics.widthPixels

        adsContainer = findViewById(R.id.ll_ads)
        ivLevelFirst = findViewById(R.id.iv_first)
        ivLevelSecond = findViewById(R.id.iv_second)
        ivLevelThird = findViewById(R.id.iv_third)
        ivEasy = findViewById(R.id.iv_easy)
        ivMedium = findViewById(R.id.iv_medium)
        ivHard = findViewById(R.id.iv_hard)
        ivExpert = findViewById(R.id.iv_expert)
        llPuzzle = findViewById(R.id.ll_puzzle)

        ivLevelFirst.setOnClickListener(this)
        ivLevelSecond.setOnClickListener(this)
        ivLevelThird.setOnClickListener(this)
        ivEasy.setOnClickListener(this)
        ivMedium.setOnClickListener(this)
        ivHard.setOnClickListener(this)
        ivExpert.setOnClickListener(this)

        soundPlayer = SoundPlayer(this)
        // Tiles are looked up in numberTextIds order, so numberTextViews[i] always belongs to
        // numberTextIds[i].
        numberTextViews = arrayOfNulls(numberTextIds.size)
        for (i in 0 until numberTextIds.size) {
            numberTextViews[i] = findViewById(numberTextIds[i])
            // setTextAppearance(Int) exists only from API 23 on. Older versions need the overload
            // that also takes a Context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                numberTextViews[i]?.setTextAppearance(android.R.style.TextAppearance_Large)
            } else {
                numberTextViews[i]?.setTextAppearance(this, android.R.style.TextAppearance_Large)
            }
            numberTextViews[i]?.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            numberTextViews[i]?.setOnClickListener(this)
        }

        dlgClose = ExitDialog(this, this, false, appObject.isAdsEnabled)

        if (appObject.isAdsEnabled) {
            adHelper = AdBanner(this, false)
            adsContainer.addView(adHelper!!.getAdView())
        }

        // llPuzzle has no measured height until its first layout pass, so sizing is posted to run
        // 100 ms later. The rebuildPuzzle(true) inside it is what first binds the puzzle views,
        // and every method that touches those views depends on it having run.
        Handler(Looper.getMainLooper()).postDelayed({ sizePuzzleLayout() }, 100)

        // Registered with this activity as owner, so the callback is removed automatically when
        // the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, backPressCallback)
    }

    /**
     * Releases the ad views and the sound player.
     */
    override fun onDestroy() {
        super.onDestroy()
        adHelper?.destroyAd()
        dlgClose.destroyAd()
        soundPlayer.release()
    }

    /**
     * Forwards the pause to both ad holders.
     */
    override fun onPause() {
        super.onPause()
        adHelper?.pauseAd()
        dlgClose.pauseAd()
    }

    /**
     * Forwards the resume to both ad holders.
     */
    public override fun onResume() {
        super.onResume()
        adHelper?.resumeAd()
        dlgClose.resumeAd()
    }

    /**
     * Called from the dialog when the player confirms leaving. When adCounter is below 5 it first
     * hands the activity to adManager, then always finishes.
     */
    override fun onExitConfirmed() {
        if (appObject.adCounter < 5) {
            appObject.adManager?.showAd(this)
        }
        finish()
    }

    /**
     * Nothing to do: the current puzzle stays exactly as it is.
     */
    override fun onDialogCancelled() {
    }

    /**
     * Keeps the current layout and level but draws a fresh set of numbers.
     */
    override fun onPlayAgain() {
        rebuildPuzzle(false)
    }

    /**
     * Nothing to do: the current puzzle stays exactly as it is.
     */
    override fun onDialogDismissed() {
    }

    /**
     * Makes the grid a square whose side is the smaller of the screen width and llPuzzle's height
     * minus 15 percent of the screen height. For a 1080 by 1920 screen with llPuzzle 1500 high,
     * the margin is 288 and the available height 1212, so the side is 1080.
     */
    private fun sizePuzzleLayout() {
        val bottomMargin = (screenHeight * 0.15).toInt()
        val availableHeight = llPuzzle.height - bottomMargin
        puzzleLayoutParams = if (screenWidth > availableHeight) {
            LinearLayout.LayoutParams(availableHeight, availableHeight)
        } else {
            LinearLayout.LayoutParams(screenWidth, screenWidth)
        }
        // puzzleLayoutParams is set just above, as rebuildPuzzle(true) needs it for the new
        // layout.
        rebuildPuzzle(true)
    }

    /**
     * Binds views from vPuzzle and makes their text shrink to fit. All three layouts share
     * tvCol1N1, tvCol1N2, tvCol3N1, tvCol3N2 and the first three slots. Level 1 adds tvCol5Ans2.
     * Levels 2 and 3 add tvCol5N1, tvCol5N2, the col4 signs and the first two col7 slots, and
     * level 3 adds a third operand for each group plus tvCol7Ans3.
     */
    private fun initPuzzleViews() {
        tvCol1N1 = vPuzzle.findViewById(R.id.tv_col1_n1)
        ivCol1Sign1 = vPuzzle.findViewById(R.id.iv_col1_sign1)
        tvCol1N2 = vPuzzle.findViewById(R.id.tv_col1_n2)
        tvCol1Ans1 = vPuzzle.findViewById(R.id.tv_col1_ans1)
        ivCol2Sign1 = vPuzzle.findViewById(R.id.iv_col2_sign1)
        ivCol2Sign2 = vPuzzle.findViewById(R.id.iv_col2_sign2)
        tvCol3N1 = vPuzzle.findViewById(R.id.tv_col3_n1)
        ivCol3Sign1 = vPuzzle.findViewById(R.id.iv_col3_sign1)
        tvCol3N2 = vPuzzle.findViewById(R.id.tv_col3_n2)
        tvCol3Ans1 = vPuzzle.findViewById(R.id.tv_col3_ans1)
        tvCol5Ans1 = vPuzzle.findViewById(R.id.tv_col5_ans1)

        TextViewCompat.setAutoSizeTextTypeWithDefaults(tvCol1N1, AUTO_SIZE_TEXT_TYPE_UNIFORM)
        TextViewCompat.setAutoSizeTextTypeWithDefaults(tvCol1N2, AUTO_SIZE_TEXT_TYPE_UNIFORM)
        TextViewCompat.setAutoSizeTextTypeWithDefaults(tvCol1Ans1, AUTO_SIZE_TEXT_TYPE_UNIFORM)
        TextViewCompat.setAutoSizeTextTypeWithDefaults(tvCol3N1, AUTO_SIZE_TEXT_TYPE_UNIFORM)
        TextViewCompat.setAutoSizeTextTypeWithDefaults(tvCol3N2, AUTO_SIZE_TEXT_TYPE_UNIFORM)
        TextViewCompat.setAutoSizeTextTypeWithDefaults(tvCol3Ans1, AUTO_SIZE_TEXT_TYPE_UNIFORM)
        TextViewCompat.setAutoSizeTextTypeWithDefaults(tvCol5Ans1, AUTO_SIZE_TEXT_TYPE_UNIFORM)

        // Only answer slots get the activity as listener; operands and signs are display only.
        tvCol1Ans1.setOnClickListener(this)
        tvCol3Ans1.setOnClickListener(this)
        tvCol5Ans1.setOnClickListener(this)

        if (level == 1) {
            tvCol5Ans2 = vPuzzle.findViewById(R.id.tv_col5_ans2)
            TextViewCompat.setAutoSizeTextTypeWithDefaults(tvCol5Ans2, AUTO_SIZE_TEXT_TYPE_UNIFORM)
            tvCol5Ans2.setOnClickListener(this)
        } else if (level == 2 || level == 3) {
            ivCol4Sign1 = vPuzzle.findViewById(R.id.iv_col4_sign1)
            ivCol4Sign2 = vPuzzle.findViewById(R.id.iv_col4_sign2)
            tvCol5N1 = vPuzzle.findViewById(R.id.tv_col5_n1)
            ivCol5Sign1 = vPuzzle.findViewById(R.id.iv_col5_sign1)
            tvCol5N2 = vPuzzle.findViewById(R.id.tv_col5_n2)
            tvCol7Ans1 = vPuzzle.findViewById(R.id.tv_col7_ans1)
            tvCol7Ans2 = vPuzzle.findViewById(R.id.tv_col7_ans2)

            TextViewCompat.setAutoSizeTextTypeWithDefaults(tvCol5N1, AUTO_SIZE_TEXT_TYPE_UNIFORM)
            TextViewCompat.setAutoSizeTextTypeWithDefaults(tvCol5N2, AUTO_SIZE_TEXT_TYPE_UNIFORM)
            TextViewCompat.setAutoSizeTextTypeWithDefaults(tvCol7Ans1, AUTO_SIZE_TEXT_TYPE_UNIFORM)
            TextViewCompat.setAutoSizeTextTypeWithDefaults(tvCol7Ans2, AUTO_SIZE_TEXT_TYPE_UNIFORM)

            tvCol7Ans1.setOnClickListener(this)
            tvCol7Ans2.setOnClickListener(this)

            if (level == 3) {
                ivCol1Sign2 = vPuzzle.findViewById(R.id.iv_col1_sign2)
                tvCol1N3 = vPuzzle.findViewById(R.id.tv_col1_n3)
                ivCol2Sign3 = vPuzzle.findViewById(R.id.iv_col2_sign3)
                ivCol3Sign2 = vPuzzle.findViewById(R.id.iv_col3_sign2)
                tvCol3N3 = vPuzzle.findViewById(R.id.tv_col3_n3)
                ivCol4Sign3 = vPuzzle.findViewById(R.id.iv_col4_sign3)
                ivCol5Sign2 = vPuzzle.findViewById(R.id.iv_col5_sign2)
                tvCol5N3 = vPuzzle.findViewById(R.id.tv_col5_n3)
                tvCol7Ans3 = vPuzzle.findViewById(R.id.tv_col7_ans3)

                TextViewCompat.setAutoSizeTextTypeWithDefaults(tvCol1N3, AUTO_SIZE_TEXT_TYPE_UNIFORM)
                TextViewCompat.setAutoSizeTextTypeWithDefaults(tvCol3N3, AUTO_SIZE_TEXT_TYPE_UNIFORM)
                TextViewCompat.setAutoSizeTextTypeWithDefaults(tvCol5N3, AUTO_SIZE_TEXT_TYPE_UNIFORM)
                TextViewCompat.setAutoSizeTextTypeWithDefaults(tvCol7Ans3, AUTO_SIZE_TEXT_TYPE_UNIFORM)

                tvCol7Ans3.setOnClickListener(this)
            }
        }
    }

    /**
     * Starts a new round. With createNew it inflates the current level's layout into llPuzzle and
     * rebinds every puzzle view. Without it the existing grid is reused, which is valid only while
     * the level is unchanged, as it is for onPlayAgain and range changes. Either way it clears the
     * slots, draws operands, works out the results and signs, and refills the tiles.
     */
    private fun rebuildPuzzle(createNew: Boolean) {
        // Reported to adManager on every round, whether or not a new layout is inflated.
        appObject.adManager?.recordActionAndShow(this)

        if (createNew) {
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            vPuzzle = when (level) {
                // Inflated without a parent, which is why layoutParams are set explicitly before
                // it is added to llPuzzle.
                1 -> inflater.inflate(R.layout.activity_easy, null)
                2 -> inflater.inflate(R.layout.activity_medium, null)
                3 -> inflater.inflate(R.layout.activity_hard, null)
                else -> vPuzzle
            }
            vPuzzle.layoutParams = puzzleLayoutParams
            llPuzzle.removeAllViews()
            llPuzzle.addView(vPuzzle)
            initPuzzleViews()
            selectedAnswerView = null
        }

        // Runs after initPuzzleViews so it clears the new layout's slots, and before the draws so
        // its zeroing does not wipe the new operands.
        resetAnswers()
        // Passing upperBound + 2 makes randomInRange return lowerBound to upperBound inclusive,
        // for example 0 to 10 on the easy preset. The first four values are drawn on every level
        // because every layout shows at least four operands.
        col1Value1 = randomInRange(lowerBound, upperBound + 2)
        col1Value2 = randomInRange(lowerBound, upperBound + 2)
        col1Value3 = randomInRange(lowerBound, upperBound + 2)
        col3Value1 = randomInRange(lowerBound, upperBound + 2)
        if (level == 2 || level == 3) {
            col3Value2 = randomInRange(lowerBound, upperBound + 2)
            col3Value3 = randomInRange(lowerBound, upperBound + 2)
            if (level == 3) {
                col5Value1 = randomInRange(lowerBound, upperBound + 2)
                col5Value2 = randomInRange(lowerBound, upperBound + 2)
                col5Value3 = randomInRange(lowerBound, upperBound + 2)
            }
        }

        // resetAnswers just gave every slot the blank background. These calls overwrite it, so all
        // empty slots of the level start with the default look.
        tvCol1Ans1.setBackgroundResource(R.drawable.answer_default)
        tvCol3Ans1.setBackgroundResource(R.drawable.answer_default)
        tvCol5Ans1.setBackgroundResource(R.drawable.answer_default)
        when (level) {
            1 -> tvCol5Ans2.setBackgroundResource(R.drawable.answer_default)
            2, 3 -> {
                tvCol7Ans1.setBackgroundResource(R.drawable.answer_default)
                tvCol7Ans2.setBackgroundResource(R.drawable.answer_default)
                if (level == 3) {
                    tvCol7Ans3.setBackgroundResource(R.drawable.answer_default)
                }
            }
        }

        // Each result subtracts when the left operand is larger, otherwise adds
        when (level) {
            // Level 1 has two pairs of numbers and four results: two across and two down. Example:
            // operands 7, 3, 4, 9 give 7 - 3 = 4 and 4 + 9 = 13 across, and 7 - 4 = 3 and 3 + 9 =
            // 12 down. Equal operands such as 5 and 5 add up to 10, so no result goes below zero.
            1 -> {
                if (col1Value1 > col1Value2) {
                    col1Answer = col1Value1 - col1Value2
                    ivCol1Sign1.setImageResource(R.drawable.sign_minus)
                } else {
                    col1Answer = col1Value1 + col1Value2
                    ivCol1Sign1.setImageResource(R.drawable.sign_plus)
                }
                if (col1Value3 > col3Value1) {
                    col3Answer = col1Value3 - col3Value1
                    ivCol3Sign1.setImageResource(R.drawable.sign_minus)
                } else {
                    col3Answer = col1Value3 + col3Value1
                    ivCol3Sign1.setImageResource(R.drawable.sign_plus)
                }
                if (col1Value1 > col1Value3) {
                    col5Answer = col1Value1 - col1Value3
                    ivCol2Sign1.setImageResource(R.drawable.sign_minus)
                } else {
                    col5Answer = col1Value1 + col1Value3
                    ivCol2Sign1.setImageResource(R.drawable.sign_plus)
                }
                if (col1Value2 > col3Value1) {
                    col5Answer2 = col1Value2 - col3Value1
                    ivCol2Sign2.setImageResource(R.drawable.sign_minus)
                } else {
                    col5Answer2 = col1Value2 + col3Value1
                    ivCol2Sign2.setImageResource(R.drawable.sign_plus)
                }
                tvCol1N1.text = col1Value1.toString()
                tvCol1N2.text = col1Value2.toString()
                tvCol3N1.text = col1Value3.toString()
                tvCol3N2.text = col3Value1.toString()
            }
            // Level 2 has three pairs of numbers. col5Answer2 and col7Answer2 first combine the
            // first two pairs and then the third, and the second sign is chosen from the running
            // result. Example: col1Value1 7, col1Value3 4 and col3Value2 6 give 7 - 4 = 3, then 3
            // is not above 6, so 3 + 6 = 9, shown as 7 - 4 + 6.
            2 -> {
                if (col1Value1 > col1Value2) {
                    col1Answer = col1Value1 - col1Value2
                    ivCol1Sign1.setImageResource(R.drawable.sign_minus)
                } else {
                    col1Answer = col1Value1 + col1Value2
                    ivCol1Sign1.setImageResource(R.drawable.sign_plus)
                }
                if (col1Value3 > col3Value1) {
                    col3Answer = col1Value3 - col3Value1
                    ivCol3Sign1.setImageResource(R.drawable.sign_minus)
                } else {
                    col3Answer = col1Value3 + col3Value1
                    ivCol3Sign1.setImageResource(R.drawable.sign_plus)
                }
                if (col3Value2 > col3Value3) {
                    col5Answer = col3Value2 - col3Value3
                    ivCol5Sign1.setImageResource(R.drawable.sign_minus)
                } else {
                    col5Answer = col3Value2 + col3Value3
                    ivCol5Sign1.setImageResource(R.drawable.sign_plus)
                }
                if (col1Value1 > col1Value3) {
                    col5Answer2 = col1Value1 - col1Value3
                    ivCol2Sign1.setImageResource(R.drawable.sign_minus)
                } else {
                    col5Answer2 = col1Value1 + col1Value3
                    ivCol2Sign1.setImageResource(R.drawable.sign_plus)
                }
                if (col1Value2 > col3Value1) {
                    col7Answer2 = col1Value2 - col3Value1
                    ivCol2Sign2.setImageResource(R.drawable.sign_minus)
                } else {
                    col7Answer2 = col1Value2 + col3Value1
                    ivCol2Sign2.setImageResource(R.drawable.sign_plus)
                }
                // col5Answer2 is the running value here, so this two-step result overwrites the
                // intermediate one.
                if (col5Answer2 > col3Value2) {
                    col5Answer2 = col5Answer2 - col3Value2
                    ivCol4Sign1.setImageResource(R.drawable.sign_minus)
                } else {
                    col5Answer2 = col5Answer2 + col3Value2
                    ivCol4Sign1.setImageResource(R.drawable.sign_plus)
                }
                if (col7Answer2 > col3Value3) {
                    col7Answer2 = col7Answer2 - col3Value3
                    ivCol4Sign2.setImageResource(R.drawable.sign_minus)
                } else {
                    col7Answer2 = col7Answer2 + col3Value3
                    ivCol4Sign2.setImageResource(R.drawable.sign_plus)
                }
                tvCol1N1.text = col1Value1.toString()
                tvCol1N2.text = col1Value2.toString()
                tvCol3N1.text = col1Value3.toString()
                tvCol3N2.text = col3Value1.toString()
                tvCol5N1.text = col3Value2.toString()
                tvCol5N2.text = col3Value3.toString()
            }
            // Level 3 has three groups of three numbers: col1, col3 and col5 values each combine
            // into their own result. col5Answer2, col7Answer2 and col7Answer3 combine the first,
            // second and third value of each group. Each three-operand result is built left to
            // right, with the second sign chosen from the first result. For example, 2, 9, 4 gives
            // 2 + 9 = 11, then 11 - 4 = 7.
            3 -> {
                if (col1Value1 > col1Value2) {
                    col1Answer = col1Value1 - col1Value2
                    ivCol1Sign1.setImageResource(R.drawable.sign_minus)
                } else {
                    col1Answer = col1Value1 + col1Value2
                    ivCol1Sign1.setImageResource(R.drawable.sign_plus)
                }
                if (col1Answer > col1Value3) {
                    col1Answer = col1Answer - col1Value3
                    ivCol1Sign2.setImageResource(R.drawable.sign_minus)
                } else {
                    col1Answer = col1Answer + col1Value3
                    ivCol1Sign2.setImageResource(R.drawable.sign_plus)
                }
                if (col3Value1 > col3Value2) {
                    col3Answer = col3Value1 - col3Value2
                    ivCol3Sign1.setImageResource(R.drawable.sign_minus)
                } else {
                    col3Answer = col3Value1 + col3Value2
                    ivCol3Sign1.setImageResource(R.drawable.sign_plus)
                }
                if (col3Answer > col3Value3) {
                    col3Answer = col3Answer - col3Value3
                    ivCol3Sign2.setImageResource(R.drawable.sign_minus)
                } else {
                    col3Answer = col3Answer + col3Value3
                    ivCol3Sign2.setImageResource(R.drawable.sign_plus)
                }
                if (col5Value1 > col5Value2) {
                    col5Answer = col5Value1 - col5Value2
                    ivCol5Sign1.setImageResource(R.drawable.sign_minus)
                } else {
                    col5Answer = col5Value1 + col5Value2
                    ivCol5Sign1.setImageResource(R.drawable.sign_plus)
                }
                if (col5Answer > col5Value3) {
                    col5Answer = col5Answer - col5Value3
                    ivCol5Sign2.setImageResource(R.drawable.sign_minus)
                } else {
                    col5Answer = col5Answer + col5Value3
                    ivCol5Sign2.setImageResource(R.drawable.sign_plus)
                }
                if (col1Value1 > col3Value1) {
                    col5Answer2 = col1Value1 - col3Value1
                    ivCol2Sign1.setImageResource(R.drawable.sign_minus)
                } else {
                    col5Answer2 = col1Value1 + col3Value1
                    ivCol2Sign1.setImageResource(R.drawable.sign_plus)
                }
                if (col5Answer2 > col5Value1) {
                    col5Answer2 = col5Answer2 - col5Value1
                    ivCol4Sign1.setImageResource(R.drawable.sign_minus)
                } else {
                    col5Answer2 = col5Answer2 + col5Value1
                    ivCol4Sign1.setImageResource(R.drawable.sign_plus)
                }
                if (col1Value2 > col3Value2) {
                    col7Answer2 = col1Value2 - col3Value2
                    ivCol2Sign2.setImageResource(R.drawable.sign_minus)
                } else {
                    col7Answer2 = col1Value2 + col3Value2
                    ivCol2Sign2.setImageResource(R.drawable.sign_plus)
                }
                if (col7Answer2 > col5Value2) {
                    col7Answer2 = col7Answer2 - col5Value2
                    ivCol4Sign2.setImageResource(R.drawable.sign_minus)
                } else {
                    col7Answer2 = col7Answer2 + col5Value2
                    ivCol4Sign2.setImageResource(R.drawable.sign_plus)
                }
                if (col1Value3 > col3Value3) {
                    col7Answer3 = col1Value3 - col3Value3
                    ivCol2Sign3.setImageResource(R.drawable.sign_minus)
                } else {
                    col7Answer3 = col1Value3 + col3Value3
                    ivCol2Sign3.setImageResource(R.drawable.sign_plus)
                }
                if (col7Answer3 > col5Value3) {
                    col7Answer3 = col7Answer3 - col5Value3
                    ivCol4Sign3.setImageResource(R.drawable.sign_minus)
                } else {
                    col7Answer3 = col7Answer3 + col5Value3
                    ivCol4Sign3.setImageResource(R.drawable.sign_plus)
                }
                tvCol1N1.text = col1Value1.toString()
                tvCol1N2.text = col1Value2.toString()
                tvCol1N3.text = col1Value3.toString()
                tvCol3N1.text = col3Value1.toString()
                tvCol3N2.text = col3Value2.toString()
                tvCol3N3.text = col3Value3.toString()
                tvCol5N1.text = col5Value1.toString()
                tvCol5N2.text = col5Value2.toString()
                tvCol5N3.text = col5Value3.toString()
            }
        }

        // Must come last, once every result for this level is final.
        fillNumberButtons()
    }

    /**
     * Zeroes all operands and results, empties numberChoices, and blanks and clears each slot of
     * the current level. Slots outside the level are skipped because their fields may be unbound
     * or belong to a discarded layout.
     */
    private fun resetAnswers() {
        col1Value1 = 0
        col1Value2 = 0
        col1Value3 = 0
        col3Value1 = 0
        col3Value2 = 0
        col3Value3 = 0
        col5Value1 = 0
        col5Value2 = 0
        col5Value3 = 0

        col1Answer = 0
        col3Answer = 0
        col5Answer = 0
        col5Answer2 = 0
        col7Answer2 = 0
        col7Answer3 = 0

        numberChoices.clear()

        tvCol1Ans1.setBackgroundResource(R.drawable.answer_blank)
        tvCol1Ans1.clear()
        tvCol3Ans1.setBackgroundResource(R.drawable.answer_blank)
        tvCol3Ans1.clear()
        tvCol5Ans1.setBackgroundResource(R.drawable.answer_blank)
        tvCol5Ans1.clear()

        if (level == 1) {
            tvCol5Ans2.setBackgroundResource(R.drawable.answer_blank)
            tvCol5Ans2.clear()
        } else if (level == 2 || level == 3) {
            tvCol7Ans1.setBackgroundResource(R.drawable.answer_blank)
            tvCol7Ans1.clear()
            tvCol7Ans2.setBackgroundResource(R.drawable.answer_blank)
            tvCol7Ans2.clear()
            if (level == 3) {
                tvCol7Ans3.setBackgroundResource(R.drawable.answer_blank)
                tvCol7Ans3.clear()
            }
        }
    }

    /**
     * Does nothing until every slot of the current level holds a value, then grades them all at
     * once. A correct slot gets bCorrectAnswer, which onAnswerSlotClicked and onNumberTileClicked
     * use to lock it. A wrong slot keeps its value and can be overwritten. Slots stay filled, so
     * each further tile tap grades the whole grid again.
     */
    private fun checkAnswers() {
        if (!tvCol1Ans1.bHasValue)
            return
        if (!tvCol3Ans1.bHasValue)
            return
        if (!tvCol5Ans1.bHasValue)
            return
        if (level == 1 && !tvCol5Ans2.bHasValue)
            return
        if (level == 2 || level == 3) {
            if (!tvCol7Ans1.bHasValue)
                return
            if (!tvCol7Ans2.bHasValue)
                return
        }
        if (level == 3) {
            if (!tvCol7Ans3.bHasValue)
                return
        }

        // Every slot is graded even after a wrong one, so each slot gets its own correct or wrong
        // background.
        var bAllCorrect = true

        var iValue = tvCol1Ans1.iValueEntered
        if (iValue == col1Answer) {
            tvCol1Ans1.setBackgroundResource(R.drawable.answer_correct)
            tvCol1Ans1.bCorrectAnswer = true
        } else {
            tvCol1Ans1.setBackgroundResource(R.drawable.answer_wrong)
            bAllCorrect = false
        }

        iValue = tvCol3Ans1.iValueEntered
        if (iValue == col3Answer) {
            tvCol3Ans1.setBackgroundResource(R.drawable.answer_correct)
            tvCol3Ans1.bCorrectAnswer = true
        } else {
            tvCol3Ans1.setBackgroundResource(R.drawable.answer_wrong)
            bAllCorrect = false
        }

        iValue = tvCol5Ans1.iValueEntered
        if (iValue == col5Answer) {
            tvCol5Ans1.setBackgroundResource(R.drawable.answer_correct)
            tvCol5Ans1.bCorrectAnswer = true
        } else {
            tvCol5Ans1.setBackgroundResource(R.drawable.answer_wrong)
            bAllCorrect = false
        }

        if (level == 1) {
            iValue = tvCol5Ans2.iValueEntered
            if (iValue == col5Answer2) {
                tvCol5Ans2.setBackgroundResource(R.drawable.answer_correct)
                tvCol5Ans2.bCorrectAnswer = true
            } else {
                tvCol5Ans2.setBackgroundResource(R.drawable.answer_wrong)
                bAllCorrect = false
            }
        } else if (level == 2 || level == 3) {
            // On levels 2 and 3 the first col7 slot is graded against col5Answer2, matching where
            // rebuildPuzzle stores that column's result.
            iValue = tvCol7Ans1.iValueEntered
            if (iValue == col5Answer2) {
                tvCol7Ans1.setBackgroundResource(R.drawable.answer_correct)
                tvCol7Ans1.bCorrectAnswer = true
            } else {
                tvCol7Ans1.setBackgroundResource(R.drawable.answer_wrong)
                bAllCorrect = false
            }

            iValue = tvCol7Ans2.iValueEntered
            if (iValue == col7Answer2) {
                tvCol7Ans2.setBackgroundResource(R.drawable.answer_correct)
                tvCol7Ans2.bCorrectAnswer = true
            } else {
                tvCol7Ans2.setBackgroundResource(R.drawable.answer_wrong)
                bAllCorrect = false
            }

            if (level == 3) {
                iValue = tvCol7Ans3.iValueEntered
                if (iValue == col7Answer3) {
                    tvCol7Ans3.setBackgroundResource(R.drawable.answer_correct)
                    tvCol7Ans3.bCorrectAnswer = true
                } else {
                    tvCol7Ans3.setBackgroundResource(R.drawable.answer_wrong)
                    bAllCorrect = false
                }
            }
        }

        // A fully correct grid plays the particle effect and sound, then opens dlgClose as a
        // game-over prompt. The exit_app string goes in the position where showExitDialog passes
        // its left button text.
        if (bAllCorrect) {
            playShakeAnimation()
            soundPlayer.playCorrectSound()
            val title = baseContext.resources.getString(R.string.exit_app)
            val message = resources.getString(R.string.gameOverApp)
            val header = "GAME OVER"
            dlgClose.showDialog("", "", title, "", message, header)
        } else {
            // Wrong answers only play a sound; their backgrounds were already set above.
            soundPlayer.playWrongSound()
        }
    }

    /**
     * Reuses dlgClose as an exit prompt with Yes and No buttons. The player's choice arrives
     * through the DialogListener methods.
     */
    private fun showExitDialog() {
        val btnLeft = "Yes"
        val btnRight = "No"
        val message = ""
        val header = "EXIT"
        dlgClose.showDialog("", "", btnLeft, btnRight, message, header)
    }

    /**
     * Fires three Leonids particle bursts from llPuzzle, one for each shake drawable. Each system
     * holds up to 100 particles that live for 2000 ms, and each burst emits 100 of them.
     */
    private fun playShakeAnimation() {
        var animChain = ParticleSystem(this, 100, R.drawable.shake_1, (2 * 1000).toLong())
        animChain = animChain.setSpeedRange(0.2f, 0.1f)
        animChain.oneShot(llPuzzle, 100)
        animChain = ParticleSystem(this, 100, R.drawable.shake_2, (2 * 1000).toLong())
        animChain = animChain.setSpeedRange(0.2f, 0.1f)
        animChain.oneShot(llPuzzle, 100)
        animChain = ParticleSystem(this, 100, R.drawable.shake_3, (2 * 1000).toLong())
        animChain = animChain.setSpeedRange(0.2f, 0.1f)
        animChain.oneShot(llPuzzle, 100)
    }

    /**
     * Turns every range icon off, so the caller can light only the chosen one.
     */
    private fun resetRangeIcons() {
        ivEasy.setImageResource(R.drawable.easy_off)
        ivMedium.setImageResource(R.drawable.medium_off)
        ivHard.setImageResource(R.drawable.hard_off)
        ivExpert.setImageResource(R.drawable.expert_off)
    }

    /**
     * Turns every level icon off, so the caller can light only the chosen one.
     */
    private fun resetLevelIcons() {
        ivLevelFirst.setImageResource(R.drawable.level_first_off)
        ivLevelSecond.setImageResource(R.drawable.level_second_off)
        ivLevelThird.setImageResource(R.drawable.level_third_off)
    }

    /**
     * Puts each distinct result on a tile, tops the list up to ten with distinct random values
     * from the current range, shuffles the list and writes it out. Equal results share one tile.
     * Example: level 1 results 4, 13, 3, 12 leave six fillers from 0 to 10, none of them 3, 4 or
     * equal to each other.
     */
    private fun fillNumberButtons() {
        // numberChoices was emptied by resetAnswers, so the first result needs no contains check.
        numberChoices.add(col1Answer)
        if (!numberChoices.contains(col3Answer))
            numberChoices.add(col3Answer)
        if (!numberChoices.contains(col5Answer))
            numberChoices.add(col5Answer)
        if (!numberChoices.contains(col5Answer2))
            numberChoices.add(col5Answer2)
        if (level == 2 || level == 3) {
            if (!numberChoices.contains(col7Answer2))
                numberChoices.add(col7Answer2)
            if (level == 3 && !numberChoices.contains(col7Answer3))
                numberChoices.add(col7Answer3)
        }
        // A drawn value that is already in the list is discarded and drawn again, so the loop ends
        // only once ten distinct values are present.
        while (true) {
            if (numberChoices.size == numberTextViews.size)
                break
            val iNew = randomInRange(lowerBound, upperBound + 2)
            if (!numberChoices.contains(iNew))
                numberChoices.add(iNew)
        }

        // Shuffled so the results do not always sit on the first tiles.
        Collections.shuffle(numberChoices)
        for (i in 0 until numberTextViews.size) {
            numberTextViews[i]?.text = numberChoices[i].toString()
        }
    }

    // Returns a value from iLowerBound to iUpperBound - 2, both inclusive
    private fun randomInRange(iLowerBound: Int, iUpperBound: Int): Int {
        // nextInt(n) returns 0 to n - 1. With the medium preset the arguments are 10 and 27, so
        // this is nextInt(16), giving 0 to 15, and the method returns 10 to 25.
        val randomNum = Random.nextInt(iUpperBound - (iLowerBound + 1))
        return iLowerBound + randomNum
    }

    /**
     * Routes by view id: answer slots first, then number tiles, then level and range icons. Any
     * other id is ignored.
     */
    override fun onClick(v: View) {
        val iViewId = v.id
        if (iViewId == R.id.tv_col1_ans1 || iViewId == R.id.tv_col3_ans1 ||
            iViewId == R.id.tv_col5_ans1 || iViewId == R.id.tv_col5_ans2 ||
            iViewId == R.id.tv_col7_ans1 || iViewId == R.id.tv_col7_ans2 ||
            iViewId == R.id.tv_col7_ans3) {
            onAnswerSlotClicked(v)
        } else if (iViewId == R.id.num_1 || iViewId == R.id.num_2 || iViewId == R.id.num_3 ||
            iViewId == R.id.num_4 || iViewId == R.id.num_5 || iViewId == R.id.num_6 ||
            iViewId == R.id.num_7 || iViewId == R.id.num_8 || iViewId == R.id.num_9 ||
            iViewId == R.id.num_10) {
            onNumberTileClicked(v)
        } else if (iViewId == R.id.iv_first || iViewId == R.id.iv_second || iViewId == R.id.iv_third ||
            iViewId == R.id.iv_easy || iViewId == R.id.iv_medium || iViewId == R.id.iv_hard ||
            iViewId == R.id.iv_expert) {
            onOptionClicked(v)
        }
    }

    /**
     * Level icons rebuild with a newly inflated layout, while range icons keep the layout and only
     * redraw the numbers. Tapping the option already in effect returns without rebuilding, so the
     * current round is kept.
     */
    private fun onOptionClicked(view: View) {
        val id = view.id

        // Assigned only in the level branches; the range branches return before these are read.
        var eImageView: ImageView
        var eImageResource: Int
        if (id == R.id.iv_first) {
            if (level == 1)
                return
            // Clears the three level icons; the range icons are cleared by resetRangeIcons.
            resetLevelIcons()
            level = 1
            eImageView = ivLevelFirst
            eImageResource = R.drawable.level_first_on
        } else if (id == R.id.iv_second) {
            if (level == 2)
                return
            resetLevelIcons()
            level = 2
            eImageView = ivLevelSecond
            eImageResource = R.drawable.level_second_on
        } else if (id == R.id.iv_third) {
            if (level == 3)
                return
            resetLevelIcons()
            level = 3
            eImageView = ivLevelThird
            eImageResource = R.drawable.level_third_on
        } else {
            if (id == R.id.iv_easy) {
                // Each preset has a distinct upper bound, so comparing upperBound alone tells
                // whether this range is already active.
                if (upperBound == 10)
                    return
                resetRangeIcons()
                ivEasy.setImageResource(R.drawable.easy_on)
                lowerBound = 0
                upperBound = 10
            } else if (id == R.id.iv_medium) {
                if (upperBound == 25)
                    return
                resetRangeIcons()
                ivMedium.setImageResource(R.drawable.medium_on)
                lowerBound = 10
                upperBound = 25
            } else if (id == R.id.iv_hard) {
                if (upperBound == 50)
                    return
                resetRangeIcons()
                ivHard.setImageResource(R.drawable.hard_on)
                lowerBound = 25
                upperBound = 50
            } else if (id == R.id.iv_expert) {
                if (upperBound == 100)
                    return
                resetRangeIcons()
                ivExpert.setImageResource(R.drawable.expert_on)
                lowerBound = 50
                upperBound = 100
            } else {
                return
            }
            // Same level, so the current layout is kept and only new numbers are drawn.
            rebuildPuzzle(false)
            return
        }

        eImageView.setImageResource(eImageResource)
        // A new level needs its own layout, so the grid is inflated again.
        rebuildPuzzle(true)
    }

    /**
     * Makes the tapped slot the target of the next tile, and solved slots ignore the tap. The
     * other slots are repainted first, so the earlier selection and the correct or wrong colours
     * from the last check give way to the default or blank backgrounds before this slot gets the
     * selected look.
     */
    private fun onAnswerSlotClicked(view: View) {
        val answerSlot = view as MyTextView
        if (answerSlot.bCorrectAnswer)
            return

        markAnswerBackgrounds()
        answerSlot.setBackgroundResource(R.drawable.answer_selected)
        selectedAnswerView = answerSlot
    }

    /**
     * Copies the tile's number into the selected slot and grades the grid. Nothing happens when no
     * slot is selected or when the selected slot is already solved. The slot stays selected
     * afterwards, so further taps overwrite the same slot.
     */
    private fun onNumberTileClicked(view: View) {
        val answerSlot = selectedAnswerView ?: return
        val tile = view as MyTextView
        if (answerSlot.bCorrectAnswer)
            return

        answerSlot.text = tile.text.toString()
        // Tile text is set from an Int in fillNumberButtons, so toInt reads back the same number.
        answerSlot.iValueEntered = tile.text.toString().toInt()
        answerSlot.bHasValue = true
        checkAnswers()
    }

    /**
     * Runs before a slot is highlighted. The level checks match initPuzzleViews, so only slots
     * bound for the current layout are touched.
     */
    private fun markAnswerBackgrounds() {
        // Slots that are still empty and not solved get the default background, all others the blank one
        if (!tvCol1Ans1.bCorrectAnswer && !tvCol1Ans1.bHasValue) {
            tvCol1Ans1.setBackgroundResource(R.drawable.answer_default)
        } else {
            tvCol1Ans1.setBackgroundResource(R.drawable.answer_blank)
        }
        if (!tvCol3Ans1.bCorrectAnswer && !tvCol3Ans1.bHasValue) {
            tvCol3Ans1.setBackgroundResource(R.drawable.answer_default)
        } else {
            tvCol3Ans1.setBackgroundResource(R.drawable.answer_blank)
        }
        if (!tvCol5Ans1.bCorrectAnswer && !tvCol5Ans1.bHasValue) {
            tvCol5Ans1.setBackgroundResource(R.drawable.answer_default)
        } else {
            tvCol5Ans1.setBackgroundResource(R.drawable.answer_blank)
        }
        if (level == 1) {
            if (!tvCol5Ans2.bCorrectAnswer && !tvCol5Ans2.bHasValue) {
                tvCol5Ans2.setBackgroundResource(R.drawable.answer_default)
            } else {
                tvCol5Ans2.setBackgroundResource(R.drawable.answer_blank)
            }
        } else if (level == 2 || level == 3) {
            if (!tvCol7Ans1.bCorrectAnswer && !tvCol7Ans1.bHasValue) {
                tvCol7Ans1.setBackgroundResource(R.drawable.answer_default)
            } else {
                tvCol7Ans1.setBackgroundResource(R.drawable.answer_blank)
            }
            if (!tvCol7Ans2.bCorrectAnswer && !tvCol7Ans2.bHasValue) {
                tvCol7Ans2.setBackgroundResource(R.drawable.answer_default)
            } else {
                tvCol7Ans2.setBackgroundResource(R.drawable.answer_blank)
            }
            if (level == 3) {
                if (!tvCol7Ans3.bCorrectAnswer && !tvCol7Ans3.bHasValue) {
                    tvCol7Ans3.setBackgroundResource(R.drawable.answer_default)
                } else {
                    tvCol7Ans3.setBackgroundResource(R.drawable.answer_blank)
                }
            }
        }
    }
}
