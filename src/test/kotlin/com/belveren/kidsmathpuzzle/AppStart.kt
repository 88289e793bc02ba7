/*
 * Launches whichever activity the launcher intent names and prints the puzzle as text. The
 * GridLayout's children are grouped into lines by their top edge and placed in a column by their
 * left edge divided by the cell width, then the ten tiles are printed. Signs print as + or -,
 * answer slots as bracketed fields three wide, and other cells as their text.
 */
package com.belveren.kidsmathpuzzle

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView

import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Starts the app the way a launcher does (README: `mvn -B -q test -Dtest=AppStart`) and prints the
 * puzzle grid and the number tiles. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // A device decodes the sounds itself; under Robolectric the host registers their media info.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        val context = RuntimeEnvironment.getApplication()
        // Taken from the package manager, so the activity started is whichever one the launcher
        // intent names.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

        println("${context.applicationInfo.className} started ${type.simpleName}")
        val grid = activity.findViewById<ViewGroup>(R.id.ll_puzzle).getChildAt(0) as GridLayout
        // Assumes equal-width columns: a 700 px grid with 7 columns gives 100, so a cell whose
        // left edge is at 300 lands in column 3.
        val cellWidth = grid.width / grid.columnCount
        // Sorting by top prints the lines from top to bottom.
        val rows = (0 until grid.childCount).map { grid.getChildAt(it) }.groupBy { it.top }
        for ((_, cells) in rows.toSortedMap()) {
            val line = Array(grid.columnCount) { "" }
            for (cell in cells) {
                line[cell.left / cellWidth] = when {
                    // Any sign image that is not the plus drawable prints as "-".
                    cell is ImageView ->
                        if (shadowOf(cell.drawable).createdFromResId == R.drawable.sign_plus) "+" else "-"
                    // Answer slots are recognised by "ans" in their resource entry name.
                    activity.resources.getResourceEntryName(cell.id).contains("ans") ->
                        "[" + (cell as TextView).text.toString().padStart(3) + "]"
                    else -> (cell as TextView).text.toString()
                }
            }
            // Every column is padded to six characters so that the columns line up.
            println(line.joinToString("") { it.padStart(6) })
        }
        // Tiles are found by name, from num_1 to num_10.
        val tiles = (1..10).map { activity.resources.getIdentifier("num_$it", "id", activity.packageName) }
        println("tiles: " + tiles.joinToString(" ") { activity.findViewById<TextView>(it).text })
    }
}
