/*
 * Plays short sounds for correct and wrong answers, but only while the application's
 * isTtsSoundEnabled check returns true. Each play releases the previous MediaPlayer and creates a
 * new one before starting it, so a sound starts from the beginning even if the last one is still
 * playing. release() frees both players when the owner is done with them.
 */
package app.ui

import android.content.Context
import android.media.MediaPlayer
import com.belveren.kidsmathpuzzle.MainTTSApplication
import com.belveren.kidsmathpuzzle.R

class SoundPlayer(private val context: Context)
{
    private lateinit var app: MainTTSApplication
    private lateinit var correctPlayer: MediaPlayer
    private lateinit var wrongPlayer: MediaPlayer

    init {
        try {
            // The application context must be a MainTTSApplication; a failed cast or player
            // creation is caught and printed here.
            app = context.applicationContext as MainTTSApplication
            correctPlayer = MediaPlayer.create(context, R.raw.correct_ans)
            wrongPlayer = MediaPlayer.create(context, R.raw.wrong)
        } catch(e:Exception){
            e.printStackTrace()
        }
    }

    fun playCorrectSound()
    {
        if(app.isTtsSoundEnabled()) {
            try {
                // A player is released before it is replaced, so at most one player per sound is
                // held.
                correctPlayer.release()
                correctPlayer = MediaPlayer.create(context, R.raw.correct_ans)
                correctPlayer.start()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun playWrongSound()
    {
        if(app.isTtsSoundEnabled()) {
            try {
                wrongPlayer.release()
                wrongPlayer = MediaPlayer.create(context, R.raw.wrong)
                wrongPlayer.start()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun release()
    {
        try {
            correctPlayer.release()
            wrongPlayer.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}//end SoundPlayer
